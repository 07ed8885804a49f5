/*
 * Reuses all message handling of MessageEventFactory and supplies a PlainMessageItem row renderer.
 */
package app.events.groupchat;

import app.chat.rows.EventEntryRenderer;
import app.chat.rows.PlainMessageItem;

public class OutgoingMessageEventFactory extends MessageEventFactory {

    @Override
    public EventEntryRenderer getEntry(){
        return new PlainMessageItem();
    }
}
