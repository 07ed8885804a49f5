/*
 * Supplies call event data and the CallLogRow renderer, with no attachment or parser support. The
 * query, lookup, handler and repository methods return null, and notifyStatus does nothing.
 * removeEvent and notifyEvent both clear the error and process time and save the event.
 */
package app.events.groupchat;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

import app.chat.reply.ReplayEntry;
import app.chat.rows.CallLogRow;
import app.chat.rows.EventEntryRenderer;
import event.parser.AttachmentBodyParser;
import unique.packagename.events.data.CallEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.IEventFactory;

/**
 * Event factory for call events (CallEventData objects).
 */
public class CallEventFactory implements IEventFactory {

    /**
     * The attachment factories here pass false as the second save argument; this one passes true.
     */
    @Override
    public void removeEvent(Context context, EventData entry) {
        String message = "dispatchIncomingEvent:" + entry;
        entry.errorMessage = "";
        entry.processTimestamp = 0;
        entry.saveToDatabase(context, true);
    }

    @Override
    public void notifyEvent(Context context, EventData event) {
        event.errorMessage = "";
        event.processTimestamp = 0;
        event.saveToDatabase(context, true);
    }

    /**
     * Returns null rather than an empty list, so callers must check for null.
     */
    @Override
    public List<EventData> queryEvents(ContentResolver contentResolver, EventData filter) {
        return null;
    }

    @Override
    public EventData findEvent(ContentResolver contentResolver, EventData filter) {
        return null;
    }

    @Override
    public AttachmentBodyParser getHandler() {
        return null;
    }

    /**
     * Progress and status updates are ignored.
     */
    @Override
    public void notifyStatus(Context context, EventData event, IEventFactory.Status status, int progress) {
    }

    @Override
    public EventData getDefaultEvent() {
        return new CallEventData();
    }

    @Override
    public EventEntryRenderer getEntry() {
        return new CallLogRow();
    }

    @Override
    public EventData cloneEvent(EventData event) {
        return new CallEventData(event);
    }

    @Override
    public EventData fromCursor(Cursor cursor) {
        return new CallEventData(cursor);
    }

    @Override
    public ReplayEntry getRepository() {
        return null;
    }
}
