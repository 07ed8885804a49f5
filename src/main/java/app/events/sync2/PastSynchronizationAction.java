/*
 * Builds a request that downloads past events for one thread, then turns the reply into events and
 * updates that thread's stored sync state. getEntity reads the stored thread row and sends its
 * saved "sdt" value along with the thread's identity. parseResponse parses the returned JSON array
 * into an EventIndex, writes the last event's "sdt" back to the thread row, and marks the thread
 * as finished when a page holds fewer than 100 events or is empty. A thread type of "4" is looked
 * up in the group chat table by number alone; every other type is looked up in the threads table
 * by number and type.
 */
package app.events.sync2;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import app.threads.GroupChatContract;
import app.threads.ThreadsContract;
import event.parser.AttachmentBodyParser;
import event.parser.EventParser;
import app.events.groupchat.EventFactoryRegistry;

import com.jalvatra.contacts.Contact;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.http.HttpActionResponse;

public class PastSynchronizationAction extends EventsDownloadRequest {

    /**
     * Used both as the group id ("gid") and as the contact's "rs" value, and as the th_number key
     * in every query.
     */
    public final String threadNumber;
    /**
     * Compared against the string "4" to choose the group chat branch, and parsed as an integer
     * when a new contact thread row is created.
     */
    public final String threadType;
    /**
     * Chooses the "sn" value sent for contact threads; group requests ignore it.
     */
    public final boolean muted;

    public PastSynchronizationAction(String threadNumber, Context context, String threadType, boolean muted) {
        super(context, false);
        this.threadNumber = threadNumber;
        this.threadType = threadType;
        this.muted = muted;
    }

    /*
    Download events from specified thread.
     */

    @Override
    public StringEntity getEntity() {
        try {
            // Holds exactly the two form fields sent: "cm" with the inherited command and "pm"
            // with the JSON parameters.
            List<BasicNameValuePair> list = new ArrayList<>(2);
            BasicNameValuePair pairs = new BasicNameValuePair("cm", command);
            list.add(pairs);

            JSONObject json = new JSONObject();
            Cursor cursor = null;
            if (threadType.equals(String.valueOf(4))) {

                Log.e("PastSynchronization", "download events for group with groupId: " + threadNumber);

                cursor = context.getContentResolver().query(GroupChatContract.groupChatUri,
                        ThreadsContract.threadsProjection, "th_number=?", new String[]{threadNumber}, null);

                json.put("gid", threadNumber);
                if (cursor != null) {
                    // Column 7 of threadsProjection is sent as "sdt". As in the contact branch, "sdt"
                    // is left out when no matching row exists.
                    if (cursor.moveToFirst()) {
                        json.put("sdt", cursor.getString(7));
                    }
                    cursor.close();
                }

            } else {

                Log.e("PastSynchronization", "download events for contact with login: " + threadNumber);

                // Contact threads are matched on both number and type, so the same number under
                // another type is a different row.
                cursor = context.getContentResolver().query(ThreadsContract.threadsUri,
                        ThreadsContract.threadsProjection, "th_number=? AND th_type=?",
                        new String[]{threadNumber, threadType}, null);

                // Both branches send "rs" as the thread number; only "sn" differs, "off" when
                // muted and "on" otherwise.
                if (muted) {
                    json.put("sn", "off");
                    json.put("rs", threadNumber);

                } else {
                    json.put("sn", "on");
                    json.put("rs", threadNumber);
                }

                if (cursor != null) {

                    if (cursor.moveToFirst()) {
                        json.put("sdt", cursor.getString(7));
                    }
                    cursor.close();
                }

            }

            // The parameters travel as one JSON string inside the form field "pm", and the whole
            // form is URL-encoded as UTF-8.
            pairs = new BasicNameValuePair("pm", json.toString());
            list.add(pairs);
            return new UrlEncodedFormEntity(list, "UTF-8");
        } catch (UnsupportedEncodingException | JSONException ignored) {
        }

        // Reached only when JSON building or encoding throws, so callers receive a null entity
        // instead of an exception.
        return null;

    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        // Any Range header supplied by the base request is removed, so this request is sent
        // without one.
        Map<String, String> headers = super.getHeaders(context);
        if (headers.containsKey("Range"))
            headers.remove("Range");
        return headers;
    }

    @Override
    public HttpActionResponse parseResponse(String response, Map<String, String> headers) {
        try {

            Log.e("PastSynchronization", "finish download for: " + threadNumber + "response length: " + response.length());

            // A body of exactly "[]" has length 2 and goes to the else branch; other bodies of two
            // characters or fewer, such as "" or "{}", fall through to FAIL, and a longer body
            // that is not a JSON array throws and also ends in FAIL.
            if (response.length() > 2) {
                JSONArray array = new JSONArray(response);
                int i = 0;
                int n = array.length();

                Log.e("PastSynchronization", "finish download for: " + threadNumber + " response length: " + response.length() + " counts of events: " + n);

                JSONObject obj = null;
                EventIndex list = new EventIndex();
                // The last element is read first because its "sdt" becomes the thread's
                // lastModifyDate; obj is reused by the loop afterwards.
                if (n != 0)
                    obj = (JSONObject) array.get(n - 1);

                if (n != 0) {
                    if (threadType.equals(String.valueOf(4))) {
                        Cursor cursor = context.getContentResolver().query(GroupChatContract.groupChatUri,
                                GroupChatContract.groupChatProjection, "th_number=?", new String[]{threadNumber}, null);

                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                GroupChatThreadData data = new GroupChatThreadData(cursor);
                                // getString throws if the last event lacks "sdt", which fails the
                                // whole response before any event is parsed.
                                data.lastModifyDate = obj.getString("sdt");
                                // A page of fewer than 100 events marks the thread finished: 37
                                // events sets syncFinished, while exactly 100 leaves it as stored.
                                if (n < 100)
                                    data.syncFinished = true;
                                data.save(context, false);
                            }
                            cursor.close();
                        }

                    } else {
                        Cursor cursor = context.getContentResolver().query(ThreadsContract.threadsUri,
                                ThreadsContract.threadsProjection,
                                "th_number=? AND th_type=?",
                                new String[]{threadNumber, threadType}, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                // When no matching row exists, nothing is saved here, although the
                                // events are still parsed and returned.
                                ThreadData data = new ThreadData(cursor, 0);
                                data.lastModifyDate = obj.getString("sdt");
                                if (n < 100)
                                    data.syncFinished = true;
                                data.save(context, false);
                            }
                            cursor.close();
                        }
                    }
                }

                for (i = 0; i < n; i++) {
                    obj = array.getJSONObject(i);
                    EventData eventData = null;
                    EventParser requestParser;
                    // Parsers are tried in registry order, and the first one whose accepts returns
                    // true produces the event.
                    for (EventParser eventParser : EventFactoryRegistry.parsers) {
                        requestParser = eventParser;
                        if (requestParser.accepts(obj, false)) {
                            eventData = requestParser.createEventData(obj, false);
                            break;
                        }
                    }

                    // Events without a subtype are skipped entirely; invalid events are kept in
                    // the list as they are, without secondary handling.
                    if (eventData != null) {
                        if (!eventData.hasSubType())
                            continue;
                        if (eventData.isInvalid()) {
                            list.add(eventData);
                            continue;
                        }
                    }

                    // Only objects that no primary parser accepted reach the extra providers, and
                    // their results bypass the secondary factories.
                    if (eventData == null) {
                        for (EventParser eventParser : EventFactoryRegistry.extraProviders) {
                            requestParser = eventParser;
                            if (requestParser.accepts(obj, false)) {
                                eventData = requestParser.createEventData(obj, false);
                                break;
                            }
                        }
                    } else {
                        // For an event from a primary parser, the first factory whose handler
                        // accepts the object replaces it with a clone whose body is parsed,
                        // passing the original's preview text as the id.
                        for (IEventFactory eventFactory : EventFactoryRegistry.secondaryFactories) {
                            AttachmentBodyParser handler = eventFactory.getHandler();
                            if (handler.accepts(obj, false)) {
                                String eventId = eventData.getPreviewText();
                                eventData = eventFactory.cloneEvent(eventData);
                                handler.parseBody(eventData, eventId, null, false);
                                break;
                            }
                        }
                    }

                    // An event that still lacks a subtype, including one from an extra provider,
                    // is silently left out.
                    if (eventData == null) {
                        Log.e("EventPerThreadHtpAction", "cannot parse json:" + obj);
                    } else if (eventData.hasSubType())
                        list.add(eventData);
                }

                // Total count is the part after '/' in the Content-Range header
                String contentRange = headers.get("Content-Range");
                // For a header such as "items 0-99/250", split gives two parts and total becomes
                // "250"; a missing header, or one with no '/' or with several, leaves total as "".
                String total = "";
                if (contentRange != null) {
                    String[] range = contentRange.split("/");
                    if (range.length == 2) {
                        total = range[1];
                    }
                }
                // The total is returned as the single extra string, next to the parsed events.
                return new HttpActionResponse(HttpActionResponse.Status.OK, headers, new String[]{total}, list);
            } else if ("[]".equals(response)) {

                // An empty array means no older events remain, so only syncFinished is set and
                // lastModifyDate is left unchanged.
                if (threadType.equals(String.valueOf(4))) {
                    Cursor cursor = context.getContentResolver().query(GroupChatContract.groupChatUri,
                            GroupChatContract.groupChatProjection, "th_number=?", new String[]{threadNumber}, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            GroupChatThreadData boundsData = new GroupChatThreadData(cursor);
                            boundsData.syncFinished = true;
                            boundsData.save(context, false);
                        }
                        cursor.close();
                    }
                } else {
                    Cursor cursor = context.getContentResolver().query(ThreadsContract.threadsUri,
                            ThreadsContract.threadsProjection,
                            "th_number=? AND th_type=?",
                            new String[]{threadNumber, threadType}, null);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            ThreadData boundsData = new ThreadData(cursor, 0);
                            boundsData.syncFinished = true;
                            boundsData.save(context, false);
                        } else {
                            // With no stored contact thread, a new row is built from the contact
                            // found for threadNumber, using its first phone number and threadType
                            // parsed as an integer, so that the finished state is still recorded.
                            ContactsDao contactsDao = (ContactsDao) StringUtil.provider;
                            Contact contact = contactsDao.getContact(threadNumber, "", false);
                            ThreadData boundsData = new ThreadData(threadNumber, contact.getFirstPhone().getNumber(), Integer.valueOf(threadType));
                            boundsData.syncFinished = true;
                            boundsData.save(context, false);
                        }
                        cursor.close();
                    }

                }

                // Success with no extras and no event list, which tells the caller nothing was
                // downloaded.
                return new HttpActionResponse(HttpActionResponse.Status.OK, headers, null, null);
            }
        } catch (JSONException ignored) {
        }
        // Covers JSON parse failures and short bodies other than "[]".
        return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Failed to fetch data", new IllegalArgumentException());
    }
}
