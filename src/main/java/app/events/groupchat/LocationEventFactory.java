/*
 * Supplies the location-specific pieces for location events: LocationEventData built from a
 * cursor, as an empty default or as a copy, plus the row renderer, the shared parser and the reply
 * entry. All processing calls fall through to BaseEventFactory, which forwards them to the type
 * factory for the event's type.
 */
package app.events.groupchat;

import android.database.Cursor;

import app.chat.reply.LocationReplayEntry;
import app.chat.reply.ReplayEntry;
import app.chat.rows.EventEntryRenderer;
import app.chat.rows.LocationAttachmentRow;

import event.parser.AttachmentBodyParser;
import event.parser.LocationParser;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.LocationEventData;

public class LocationEventFactory extends BaseEventFactory {

    public static final LocationParser helper = new LocationParser();

    @Override
    public EventData fromCursor(Cursor cr) {
        return new LocationEventData(cr);
    }

    @Override
    public EventData getDefaultEvent() {
        return new LocationEventData();
    }

    @Override
    public EventEntryRenderer getEntry() {
        return new LocationAttachmentRow();
    }

    @Override
    public AttachmentBodyParser getHandler() {
        return helper;
    }


    @Override
    public EventData cloneEvent(EventData original) {
        return new LocationEventData(original);
    }

    @Override
    public ReplayEntry getRepository() {
        return new LocationReplayEntry();
    }

}
