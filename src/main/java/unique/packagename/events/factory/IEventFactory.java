/*
 * Declares what a factory for one kind of event provides: a body parser, a row renderer, a default
 * event and a reply store. It also covers querying, finding, removing, cloning and notifying
 * events, and building an EventData from a cursor row.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

import event.parser.AttachmentBodyParser;
import app.chat.reply.ReplayEntry;
import app.chat.rows.EventEntryRenderer;

import unique.packagename.events.data.EventData;

public interface IEventFactory {

    /**
     * Outcome passed to notifyStatus together with an opcode.
     */
    enum Status {
        OK,
        FAILED
    }

    AttachmentBodyParser getHandler();

    EventEntryRenderer getEntry();

    EventData getDefaultEvent();

    ReplayEntry getRepository();

    List<EventData> queryEvents(ContentResolver cr, EventData data);

    EventData findEvent(ContentResolver cr, EventData data);

    void removeEvent(Context cr, EventData data);

    void notifyStatus(Context cr, EventData data, Status status, int opcode);

    void notifyEvent(Context cr, EventData data);

    EventData cloneEvent(EventData data);

    // Convert data from cursor to EventData
    EventData fromCursor(Cursor cursor);
}
