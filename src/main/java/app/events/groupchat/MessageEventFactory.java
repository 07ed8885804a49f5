/*
 * Processes plain message events and provides the upload, send and query services declared by
 * AttachmentFactory. notifyEvent and removeEvent use the conference id and state to choose between
 * sending the event through handleDownloadResult and saving it with its error cleared. An event
 * without a conference id in state 0 instead gets a setRead request, whose SendReadCallback saves
 * the result later. notifyStatus advances the state after a send reply. queryEvents and findEvent
 * read events back from the messages content provider, building each row with the factory
 * registered for it.
 */
package app.events.groupchat;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.attachment.AttachmentUploadTask;
import app.chat.reply.ReplayEntry;
import app.chat.rows.EventEntryRenderer;
import app.chat.rows.PlainMessageItem;
import app.contacts.StringUtil;
import app.events.sync2.EventsRequest;
import app.sipservice.ServiceExecutor;
import app.sipservice.ServiceHook;
import app.sipservice.SipService;

import event.parser.AttachmentBodyParser;
import event.parser.MessageParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.http.IHttpAction;
import unique.packagename.settings.SettingsManagerImpl;

public class MessageEventFactory implements AttachmentFactory {

    public static final MessageParser helper = new MessageParser();

    @Override
    public EventData fromCursor(Cursor cr) {
        return new MessageEventData(cr);
    }

    @Override
    public EventData getDefaultEvent() {
        return new MessageEventData();
    }

    @Override
    public EventEntryRenderer getEntry(){
        return new PlainMessageItem();
    }

    @Override
    public AttachmentBodyParser getHandler() {
        return helper;
    }


    @Override
    public EventData cloneEvent(EventData original) {
        return new MessageEventData(original);
    }

    @Override
    public ReplayEntry getRepository() {
        return new ReplayEntry();
    }

    @Override
    public void notifyEvent(Context context, EventData event) {

        // not used further
        String description = "dispatchIncomingEvent:" + event;
        // For sub type 0, the byte count is the preview text length in the platform default
        // charset, so a five-letter ASCII text counts 5 bytes.
        if (event.subType == 0) {
            event.transferredBytes = event.getPreviewText().getBytes().length;
        }
        // A conference event is either sent through handleDownloadResult or re-saved with a
        // cleared error; a new event in state 1 is re-saved, not sent.
        if (!TextUtils.isEmpty(event.confId)) {
            switch (event.state) {
                case 0:
                    handleDownloadResult(event, context);
                    break;
                case 1:
                    if (!event.isNew()) {
                        handleDownloadResult(event, context);
                    } else {
                        event.errorMessage = "";
                        event.processTimestamp = 0L;
                        event.saveToDatabase(context, true);
                    }
                    break;
                default:
                    event.errorMessage = "";
                    event.processTimestamp = 0L;
                    event.saveToDatabase(context, true);
                    break;
            }
        } else if (event.state == 0) {
            try {
                // The source id is wrapped as a one-element JSON array, so sourceId 42 yields the
                // params {"id":[42]}. A JSONException only prints the stack trace, and no request
                // is made.
                JSONArray idArray = new JSONArray("[" + event.sourceId + "]");
                JSONObject params = new JSONObject();
                params.put("id", idArray);
                EventsRequest req = new EventsRequest("setRead", params);
                // The context is passed twice: once for the task and once for saving the result in
                // onResult.
                SendReadCallback cb = new SendReadCallback(this, context, event, context);

                cb.execute(new IHttpAction[]{req});
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void removeEvent(Context context, EventData event) {

        // not used further
        String description = "dispatchOutgoingEvent:" + event;

        if (event.subType == 0) {
            event.transferredBytes = event.getPreviewText().getBytes().length;
        }

        // Without a conference id, nothing is sent or saved. States -1 and 0 are sent; -2 and
        // every other state are only re-saved with the error and timestamp cleared.
        if (!TextUtils.isEmpty(event.confId)) {
            switch (event.state) {
                case -2:
                    event.errorMessage = "";
                    event.processTimestamp = 0L;
                    event.saveToDatabase(context, true);
                    break;
                case -1:
                case 0:
                    handleDownloadResult(event, context);
                    break;
                default:
                    event.errorMessage = "";
                    event.processTimestamp = 0L;
                    event.saveToDatabase(context, true);
                    break;
            }
        }
    }

    @Override
    public void handleDownloadResult(final EventData event, final Context context) {

        // The send runs inside the submitted Runnable, so a non-zero result from
        // SipService.sendEvent is recorded there with saveFailure, for example 3 as "3", and never
        // reaches the caller.
        ServiceHook executor = StringUtil.getContactRepository();

        ((ServiceExecutor) executor).submit(new Runnable() {
            @Override
            public void run() {
                int res = SipService.sendEvent(event);
                if (res != 0) {
                    event.saveFailure(context, Integer.toString(res));
                }
            }
        });
    }

    @Override
    public List<EventData> queryEvents(ContentResolver resolver, EventData event) {

        // An event without a conference id yields null rather than an empty list.
        List<EventData> messages = null;

        if (TextUtils.isEmpty(event.confId)) {
            return messages;
        }

        Cursor cursor;
        // A source id of -1 matches every source for that conference and direction; any other id,
        // such as 7, matches rows with source_id 7 or -1.
        if (event.sourceId == -1) {
            cursor = resolver.query(EventsContract.Messages.messagesUri, EventsContract.EventsColumns.eventsProjection, "type=3 AND conf_id=? AND direction=?",
                                    new String[]{event.confId, Integer.toString(event.direction)}, null);
        } else {
            cursor = resolver.query(EventsContract.Messages.messagesUri, EventsContract.EventsColumns.eventsProjection, "type=3 AND conf_id=? AND direction=? AND (source_id=? OR source_id=-1)",
                                    new String[]{event.confId, Integer.toString(event.direction), Integer.toString(event.sourceId)}, null);
        }
        messages = new ArrayList<EventData>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Columns 6 and 7 of the row pick its factory. Rows with no registered factory are
                // skipped, and a null cursor gives an empty list.
                IEventFactory factory = EventFactoryRegistry.getFactory(cursor.getInt(6), cursor.getInt(7));
                if (factory != null) {
                    EventData m = factory.fromCursor(cursor);
                    messages.add(m);
                }
            }

            cursor.close();
        }
        return messages;
    }


    @Override
    public void notifyStatus(Context context, EventData event, IEventFactory.Status status, int httpStatus) {

        // not used further
        String description = "dispatchEventConf:" + event;
        if (event.isIncoming()) {
            if (!TextUtils.isEmpty(event.confId)) {

                // For an incoming conference event, an OK reply moves state 0 to 1, and 1 to 2
                // when the event is not new. Other states stay as they are but are still saved
                // with the error cleared. A failed reply saves the HTTP status as the failure.
                if (IEventFactory.Status.OK.equals(status)) {
                    switch (event.state) {
                        case 0:
                            event.state = 1;
                            break;
                        case 1:
                            if (!event.isNew()) {
                                event.state = 2;
                            }
                            break;
                    }
                    event.errorMessage = "";
                    event.processTimestamp = 0L;
                    event.saveToDatabase(context, true);
                } else {
                    event.saveFailure(context, Integer.toString(httpStatus));
                }
            }

        } else if (!TextUtils.isEmpty(event.confId)) {
            // For an outgoing conference event, OK always sets state 1. Events without a
            // conference id are left untouched in both directions.
            if (IEventFactory.Status.OK.equals(status)) {
                event.state = 1;
                event.errorMessage = "";
                event.processTimestamp = 0L;
                event.saveToDatabase(context, true);
            } else {
                event.saveFailure(context, Integer.toString(httpStatus));
            }
        }
    }

    @Override
    public EventData findEvent(ContentResolver resolver, EventData eventData) {

        EventData event = null;
        // Matches originalSource against conf_id. When several rows match, the loop keeps the last
        // one that has a factory; null is returned when none does or when originalSource is empty.
        if (!TextUtils.isEmpty(eventData.originalSource)) {
            Cursor cursor1 = resolver.query(EventsContract.Messages.messagesUri, EventsContract.EventsColumns.eventsProjection, "conf_id==?", new String[]{eventData.originalSource}, null);
            if (cursor1 != null) {
                while (cursor1.moveToNext()) {
                    IEventFactory factory = EventFactoryRegistry.getFactory(cursor1.getInt(6), cursor1.getInt(7));

                    if (factory != null) {
                        event = factory.fromCursor(cursor1);
                    }
                }
                cursor1.close();
            }
        }

        return event;
    }



    @Override
    public String downloadToFile(Context context, String from, String originalPath, String mimeType, String thumbPath, EventData event) {

        // Uploads the file at originalPath with its thumbnail. The target is the account user name
        // and the given number joined by a semicolon, so user u1 and number g7 give "u1;g7". The
        // uploaded bytes are added to transferredBytes, and the response text is returned.
        String to = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).getUserName() + ";" + from;
        AttachmentUploadTask.UploadResult uploadResult = AttachmentUploadTask.upload(originalPath, to, mimeType, thumbPath, event, context);
        event.transferredBytes += uploadResult.bytes;

        return uploadResult.response;
    }

    @Override
    public int sendAttachment(Context context, String attachmentId, String number) {
        // Returns the status of uploadRecipients for the number and attachment id; the image and
        // video factories treat 200 as success.
        return AttachmentUploadTask.uploadRecipients(number, attachmentId);
    }
}
