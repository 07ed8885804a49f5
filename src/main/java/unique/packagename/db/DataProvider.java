/*
 * Exposes an SQLite database with events, threads and thread_params tables as an Android
 * ContentProvider, routing each request by the code its URI matches. Match codes below 100 belong
 * to events, 100 to 102 to threads and 200 to 201 to thread_params. query, insert, update and
 * delete divide the code by 100 to pick the thread or thread_params branch, and hand every other
 * code to the queryEvents, insertEvent, updateEvents or deleteEvents helpers. insertEvent, and
 * updateEvents or deleteEvents when rows change, notify the written URI, a fixed set of event list
 * URIs and, for group chat, URIs built from the written values.
 */
package unique.packagename.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.database.EventsDbHelper;

import unique.packagename.events.EventsContract;

public class DataProvider extends ContentProvider {

    /**
     * Every URI registered below must carry this authority; a URI with any other authority fails
     * to match, ends in the events branch and is rejected there.
     */
    private static final String AUTHORITY = "com.netlive.pbx.db.provider";

    // Used for the UriMacher
    private static final int EVENTS = 1;
    private static final int EVENTS_THREAD = 2;
    private static final int EVENT_ID = 3;
    private static final int EVENTS_GROUP_BY_DATE = 4;
    private static final int EVENTS_GROUP_BY_NAME = 5;
    private static final int CALLS = 6;
    private static final int CALLS_ID = 7;
    private static final int MESSAGES = 8;
    private static final int MESSAGES_ID = 9;
    private static final int GROUP_CHAT = 10;
    private static final int GROUP_CHAT_THREAD = 11;
    private static final int GROUP_CHAT_ID = 12;
    private static final int IMAGE = 13;
    private static final int IMAGE_ID = 14;
    private static final int AUDIO = 15;
    private static final int AUDIO_ID = 16;
    private static final int VIDEO = 17;
    private static final int VIDEO_ID = 18;
    private static final int LOCATION = 19;
    private static final int LOCATION_ID = 20;
    private static final int CONTACTS_VCARD = 21;
    private static final int CONTACTS_VCARD_ID = 22;
    private static final int CALLS_VOICEMAILS = 23;
    private static final int CALLS_VOICEMAILS_ID = 24;
    private static final int CALLS_WITH_VOICEMAILS = 25;
    private static final int LAST_CALLED_NUMBER = 26;
    /**
     * Thread codes start at 100 and thread_params codes at 200 so that dividing by 100 yields 1 or
     * 2; a new event code must stay below 100, or the dispatch in query, insert, update and delete
     * will send it to the wrong table.
     */
    private static final int THREADS = 100;
    private static final int THREAD_ID = 101;
    private static final int THREADS_GROUP_CHAT = 102;
    private static final int THREAD_PARAMS = 200;
    private static final int THREAD_PARAMS_ID = 201;


    /**
     * Static matcher shared by all instances and filled once by the block below. match returns
     * UriMatcher.NO_MATCH (-1) for unregistered URIs, and -1 / 100 is 0 in Java, so such URIs
     * reach the events helpers and hit their IllegalArgumentException.
     */
    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(AUTHORITY, "events", EVENTS);
        uriMatcher.addURI(AUTHORITY, "events_thread", EVENTS_THREAD);
        // The # wildcard matches only a numeric segment, so textual paths such as events/calls or
        // events/events_group_by_date never resolve to EVENT_ID.
        uriMatcher.addURI(AUTHORITY, "events/#", EVENT_ID);
        uriMatcher.addURI(AUTHORITY, "events/events_group_by_date", EVENTS_GROUP_BY_DATE);
        uriMatcher.addURI(AUTHORITY, "events/events_group_by_name", EVENTS_GROUP_BY_NAME);
        uriMatcher.addURI(AUTHORITY, "events/calls", CALLS);
        uriMatcher.addURI(AUTHORITY, "events/calls/#", CALLS_ID);
        uriMatcher.addURI(AUTHORITY, "events/messages", MESSAGES);
        uriMatcher.addURI(AUTHORITY, "events/messages/#", MESSAGES_ID);
        uriMatcher.addURI(AUTHORITY, "events/groupchat", GROUP_CHAT);
        uriMatcher.addURI(AUTHORITY, "events/groupchat_thread", GROUP_CHAT_THREAD);
        uriMatcher.addURI(AUTHORITY, "events/groupchat/#", GROUP_CHAT_ID);
        uriMatcher.addURI(AUTHORITY, "events/image", IMAGE);
        uriMatcher.addURI(AUTHORITY, "events/image/#", IMAGE_ID);
        uriMatcher.addURI(AUTHORITY, "events/audio", AUDIO);
        uriMatcher.addURI(AUTHORITY, "events/audio/#", AUDIO_ID);
        uriMatcher.addURI(AUTHORITY, "events/video", VIDEO);
        uriMatcher.addURI(AUTHORITY, "events/video/#", VIDEO_ID);
        uriMatcher.addURI(AUTHORITY, "events/location", LOCATION);
        uriMatcher.addURI(AUTHORITY, "events/location/#", LOCATION_ID);
        uriMatcher.addURI(AUTHORITY, "events/contact_vcard", CONTACTS_VCARD);
        uriMatcher.addURI(AUTHORITY, "events/contact_vcard/#", CONTACTS_VCARD_ID);
        uriMatcher.addURI(AUTHORITY, "events/voicemails", CALLS_VOICEMAILS);
        uriMatcher.addURI(AUTHORITY, "events/voicemails/#", CALLS_VOICEMAILS_ID);
        uriMatcher.addURI(AUTHORITY, "events/callWithVoicemails", CALLS_WITH_VOICEMAILS);
        uriMatcher.addURI(AUTHORITY, "events/lastCalledNumber", LAST_CALLED_NUMBER);
        uriMatcher.addURI(AUTHORITY, "threads", THREADS);
        uriMatcher.addURI(AUTHORITY, "threads/#", THREAD_ID);
        // As with the events paths, this literal segment cannot be taken for the numeric id in
        // threads/#.
        uriMatcher.addURI(AUTHORITY, "threads/group_chat", THREADS_GROUP_CHAT);
        uriMatcher.addURI(AUTHORITY, "thread_params", THREAD_PARAMS);
        uriMatcher.addURI(AUTHORITY, "thread_params/#", THREAD_PARAMS_ID);
    }

    /**
     * Created in onCreate and used by every operation to open a readable or writable database; it
     * is null until onCreate has run.
     */
    public EventsDbHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Returning true reports the provider as loaded; no tables are touched until the first
        // request.
        dbHelper = new EventsDbHelper(getContext());
        return true;
    }

    /**
     * Inserts many event rows, through the EVENTS route only; any other URI, typed routes such as
     * events/calls included, throws before the database is opened. All inserts share one
     * transaction, and a single notification goes to the given URI rather than the wider set that
     * insertEvent sends. The return value is values.length, the number of rows submitted; an empty
     * array commits an empty transaction, notifies and returns 0.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        if (uriMatcher.match(uri) != EVENTS) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        try {
            List<Long> insert = new ArrayList<>(values.length);
            for (ContentValues contentValues : values) {
                // Must run before the insert so the stored row carries the derived date; it also
                // requires each row to hold a timestamp, as described at normalizeEventDate.
                normalizeEventDate(contentValues);
                insert.add(sqLiteDatabase.insert("events", null, contentValues));
            }

            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            // Ending in finally without the success mark rolls back every row of the batch if any
            // insert or normalizeEventDate call throws.
            sqLiteDatabase.endTransaction();
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return values.length;
    }

    /**
     * Runs each operation against this provider in order inside one transaction, so an exception
     * from any operation leaves the transaction without its success mark and rolls it back.
     * Passing the results array and i + 1 lets an operation resolve back-references to the results
     * of operations already applied. The returned array holds one result per operation, in input
     * order.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        ContentProviderResult[] results = new ContentProviderResult[operations.size()];
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        int i = 0;

        try {
            for (ContentProviderOperation operation : operations) {
                results[i] = operation.apply( this, results, i + 1 );
                i++;
            }
            db.setTransactionSuccessful();
        }
        catch (OperationApplicationException e) {
            final String logMessage = "batch failed: " + e.getLocalizedMessage();
            // The original exception propagates unchanged; the finally block still ends the
            // transaction first, without the success mark.
            throw e;
        } finally {
            db.endTransaction();
        }
        return results;
    }

    // Handles queries for threads, thread params and events
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // The hundreds digit selects the table family: THREAD_ID (101) gives 1 and
        // THREAD_PARAMS_ID (201) gives 2, while MESSAGES (8) and an unmatched URI (-1) both give 0
        // and fall through to queryEvents.
        int type = uriMatcher.match(uri);
        int modificator = type / 100;
        switch (modificator) {
            case 1: {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

                switch (uriMatcher.match(uri)) {
                    case THREADS:
                        queryBuilder.setTables("threads");
                        break;
                    case THREAD_ID:
                        queryBuilder.setTables("threads");
                        // appendWhere places this id test in the WHERE clause, and the builder
                        // ANDs it with the caller's selection, so threads/12 with a selection
                        // returns thread 12 only if it also passes that selection.
                        queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                        break;
                    case THREADS_GROUP_CHAT:
                        // The left outer join keeps threads that have no thread_params row, with
                        // null for those columns, and a thread with several params rows appears
                        // once per row.
                        queryBuilder.setTables("threads LEFT OUTER JOIN thread_params ON (threads._id = thread_id)");
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown URI: " + uri);
                }

                // Make the query.
                Cursor c = queryBuilder.query(db, projection, selection,
                        selectionArgs, null, null, sortOrder, null);
                // Unlike queryEvents, this cursor gets no notification URI, so it does not observe
                // this provider's change notifications.
                return c;
            }
            case 2: {

                SQLiteDatabase db = dbHelper.getReadableDatabase();
                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                // Both thread_params routes read the same table; only the id route adds a filter.
                queryBuilder.setTables("thread_params");

                int uriType = uriMatcher.match(uri);
                switch (uriType) {
                    case THREAD_PARAMS:
                        break;
                    case THREAD_PARAMS_ID:
                        queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown URI: " + uri);
                }

                // Make the query.
                Cursor c = queryBuilder.query(db, projection, selection,
                        selectionArgs, null, null, sortOrder, null);
                return c;
            }
        }

        return queryEvents(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Reads events for every code below 100. The first switch picks the table or join and a fixed
     * filter for the route, the second adds grouping for the two grouped routes, and a soft-delete
     * test is appended unless the caller's selection mentions the deleted column. The URI's raw
     * query string is passed as the LIMIT clause, so events?20 returns at most 20 rows and a URI
     * without a query part has no limit. The cursor is registered for notifications on the request
     * URI.
     */
    public Cursor queryEvents(Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // An empty prefix means the route adds no filter of its own, only the soft-delete test
        // below.
        String prefix = "";
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case EVENTS:
                queryBuilder.setTables("events");
                break;
            case EVENTS_THREAD:
                // Pairs each event with the thread whose th_number and th_type equal its number
                // and type; the outer join keeps events that have no thread, with null thread
                // columns.
                queryBuilder.setTables("events LEFT OUTER JOIN threads ON (number = th_number AND type = th_type)");
                break;
            case EVENT_ID:
                queryBuilder.setTables("events");
                prefix = "_id=" + uri.getLastPathSegment();
                break;
            case CALLS:
                queryBuilder.setTables("events");
                prefix = "type=1";
                break;
            case CALLS_VOICEMAILS:
                queryBuilder.setTables("events");
                prefix = "type=2";
                break;
            case LAST_CALLED_NUMBER:
                queryBuilder.setTables("events");
                // The subquery picks the highest _id among rows with type 1 and direction 0, so
                // this route yields at most one row, and none when that row fails the deleted=0
                // test added below.
                prefix = "_id= (select max(_id) from events where type=1 AND direction=0)";
                break;
            case MESSAGES:
                queryBuilder.setTables("events");
                prefix = "type=3";
                break;
            case GROUP_CHAT:
                queryBuilder.setTables("events");
                prefix = "type=4";
                break;
            case GROUP_CHAT_THREAD:
                // Matches either the event's number or its display_name against either th_number
                // or th_name, so an event that matches two threads of its type comes back once per
                // thread.
                queryBuilder.setTables("events LEFT OUTER JOIN threads ON ((number = th_number OR number = th_name"
                        + " OR display_name = th_number OR display_name = th_name) AND type = th_type)");
                prefix = "type=4";
                break;
            case CALLS_WITH_VOICEMAILS:
                queryBuilder.setTables("events");
                // Covers both type values written by the CALLS and CALLS_VOICEMAILS insert routes.
                prefix = "type in (1,2)";
                break;
            case EVENTS_GROUP_BY_DATE:
                // Same join as EVENTS_THREAD; this route differs only by the grouping set below.
                queryBuilder.setTables("events LEFT OUTER JOIN threads ON (number = th_number AND type = th_type)");
                break;
            case EVENTS_GROUP_BY_NAME:
                queryBuilder.setTables("events LEFT OUTER JOIN threads ON ((number = th_number OR number = th_name"
                        + " OR display_name = th_number OR display_name = th_name) AND type = th_type)");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Stays null for every route except the two grouped ones, which gives ungrouped results.
        String groupBy = null;
        switch (uriType) {
            case EVENTS_GROUP_BY_NAME:
                // Produces "CASE type WHEN '1' THEN '3' WHEN '3' THEN '3' WHEN '4' THEN '4'
                // END,number HAVING MAX(timestamp)". Types 1 and 3 share a bucket, so a type 1 row
                // and a type 3 row with the same number form one group; type 4 keeps its own
                // bucket, and any other type yields NULL and groups by number alone. The HAVING
                // clause rides inside the GROUP BY string because the builder's having argument is
                // null, and it drops groups whose largest timestamp is 0 or null.
                groupBy = TextUtils.join(",", new String[]{"CASE type WHEN '1' THEN '3' WHEN '3' THEN '3' WHEN '4' THEN '4' END", "number"}) + " HAVING MAX(timestamp)";
                break;
            case EVENTS_GROUP_BY_DATE:
                // One group per type, number and date; since normalizeEventDate stores midnight
                // for every type except 2, rows of one local day share a date, while type 2 rows
                // keep their full timestamp and group only with identical ones.
                groupBy = TextUtils.join(",", new String[]{"type", "number", "date"});
                break;
        }

        // The test is skipped whenever the selection contains the text "deleted" anywhere, letting
        // callers ask for deleted rows themselves; a null selection always gets it.
        if (selection == null || !selection.contains("deleted")) {
            if (TextUtils.isEmpty(prefix)) {
                queryBuilder.appendWhere("deleted=0");
            } else {
                // For a route with a filter, e.g. CALLS, this adds "type=1 AND deleted=0", which
                // the builder then ANDs with the caller's selection.
                queryBuilder.appendWhere(prefix + " AND deleted=0");
            }
        }

        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder, uri.getEncodedQuery());


        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Builds the notification URI for a group chat event update from gcNotificationUri, the
     * event's number as a path segment, and subtype and gc_from query parameters, then adds it to
     * uris for some subtypes. What else the URI carries depends on the subtype's ordinal: some add
     * data1 from the values, some add data2 and error, and some get data1 from the direction step
     * after the switch. updateEvents calls it for GROUP_CHAT_ID and sends the URIs only when rows
     * changed.
     */
    public void collectGroupChatUris(List<Uri> uris, ContentValues values) {
        EventsContract.GroupChatNotification.SubType subType = EventsContract.GroupChatNotification.SubType.fromSubtype(values.getAsInteger("subtype"));
        if (subType != null) {
            Uri.Builder builder = EventsContract.GroupChatNotification.gcNotificationUri.buildUpon();
            builder.appendPath(values.getAsString("number"));
            builder.appendQueryParameter("subtype", subType.name());
            builder.appendQueryParameter("gc_from", values.getAsString("gc_from"));

            // Cases are the ordinals of SubType
            switch (subType.ordinal()) {
                // Ordinal 0 also carries data2 and error, then breaks out to the direction step
                // below, which appends data1 and adds the URI.
                case 0:
                    builder.appendQueryParameter("data2", values.getAsString("data2"));
                    builder.appendQueryParameter("error", values.getAsString("error"));
                    break;
                // Ordinals 1 and 7 add nothing here and rely entirely on the direction step below
                // for data1.
                case 1:
                case 7:
                    break;
                // These ordinals take data1 straight from the updated values and return, skipping
                // the direction step.
                case 2:
                case 5:
                case 8:
                case 9:
                    builder.appendQueryParameter("data1", values.getAsString("data1"));
                    uris.add(builder.build());
                    return;
                // Ordinal 4 is added only for direction 1 and never reaches the direction step;
                // any other direction, or none, yields no URI.
                case 4:
                    Integer dir = values.getAsInteger("direction");
                    if (dir != null && dir == 1) {
                        uris.add(builder.build());
                    }
                    return;
                case 10:
                    uris.add(builder.build());
                    return;
                // Ordinals not listed above, such as 3 and 6, produce no notification on update.
                default:
                    return;
            }

            // Incoming events name the sender, outgoing ones the local user
            Integer direction = values.getAsInteger("direction");
            // A missing direction counts as not 1, so data1 becomes "me".
            if (direction != null && direction == 1) {
                builder.appendQueryParameter("data1", values.getAsString("gc_from"));
            } else {
                builder.appendQueryParameter("data1", "me");
            }
            uris.add(builder.build());
        }
    }

    // Handles requests to insert a new row.
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Same hundreds-digit dispatch as query; threads and thread_params accept only their list
        // URIs, so inserting at an id URI such as threads/5 throws.
        int type = uriMatcher.match(uri);
        int modificator = type / 100;
        switch (modificator) {
            case 1: {

                SQLiteDatabase db = dbHelper.getWritableDatabase();
                int uriType = uriMatcher.match(uri);
                switch (uriType) {
                    case THREADS:
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown URI: " + uri);
                }
                // Inserts the caller's values unchanged; unlike event inserts, no columns are
                // added or derived.
                long rowId = db.insert("threads", null, values);
                // SQLiteDatabase.insert reports failure with -1 instead of throwing, so this check
                // turns it into an exception rather than returning a URI ending in /-1.
                if (-1 == rowId) {
                    throw new SQLiteException("insertIntoThread error:" + uri);
                }
                // The result is the request URI plus the new row id, e.g. row 42 gives threads/42,
                // which matches THREAD_ID for later reads, updates and deletes. No change
                // notification is sent for a new thread row.
                Uri threadUri = Uri.withAppendedPath(uri, Long.toString(rowId));
                String logMessage = "insertIntoThread done with uri:" + threadUri;

                return threadUri;
            }
            case 2: {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                int uriType = uriMatcher.match(uri);
                switch (uriType) {
                    case THREAD_PARAMS:
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown URI: " + uri);
                }
                long rowId = db.insert("thread_params", null, values);
                if (-1 == rowId) {
                    throw new SQLiteException("insertIntoThreadParams error:" + uri);
                }
                Uri threadUri = Uri.withAppendedPath(uri, Long.toString(rowId));
                String logMessage = "insertIntoThreadParams done with uri:" + threadUri;
                // Notifies the new row's URI together with the fixed event list URIs from
                // notifyChangeUris.
                notifyChange2(threadUri);
                return threadUri;
            }
        }

        // Every other code, an unmatched URI included, goes to insertEvent, which rejects the
        // routes it does not handle.
        return insertEvent(uri, values);
    }

    /**
     * Inserts one event row. Typed routes force the type column before normalizeEventDate, which
     * reads that column to decide how to derive date; EVENTS and the media routes keep whatever
     * type the caller supplied. The caller's ContentValues object is changed in place by these
     * puts. After a successful insert, the new row URI is notified with the fixed list URIs and,
     * for GROUP_CHAT, the URIs from addGroupChatNotificationUris.
     */
    public Uri insertEvent(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<Uri> groupChatUris = new ArrayList<>();
        long rowId;
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case EVENTS:
                normalizeEventDate(values);
                rowId = db.insert("events", null, values);
                break;
            case CALLS:
                // Set before normalizeEventDate, so calls get their date truncated to the day,
                // whereas the type 2 set by the voicemail route keeps the full timestamp.
                values.put("type", 1);
                normalizeEventDate(values);
                rowId = db.insert("events", null, values);
                break;
            case CALLS_VOICEMAILS:
                values.put("type", 2);
                normalizeEventDate(values);
                rowId = db.insert("events", null, values);
                break;
            case MESSAGES:
                values.put("type", 3);
                normalizeEventDate(values);
                rowId = db.insert("events", null, values);
                break;
            case GROUP_CHAT:
                values.put("type", 4);
                normalizeEventDate(values);
                rowId = db.insert("events", null, values);
                // Collects notification URIs from the inserted values; notifyChangeUris sends them
                // only after the row id check below passes.
                addGroupChatNotificationUris(groupChatUris, values);
                break;
            case IMAGE:
            case AUDIO:
            case VIDEO:
            case LOCATION:
            case CONTACTS_VCARD:
                normalizeEventDate(values);
                rowId = db.insert("events", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // A failed insert throws here, so no notification, group chat ones included, is sent for
        // it.
        if (-1 == rowId) {
            throw new SQLiteException("Insert error:" + uri);
        }

        // The row URI is built on the request URI, so events/image plus id 9 gives events/image/9,
        // which matches IMAGE_ID.
        Uri noteUri = Uri.withAppendedPath(uri, Long.toString(rowId));

        notifyChangeUris(noteUri, groupChatUris);

        String logMessage = "Insert done with uri:" + noteUri;

        return noteUri;
    }

    /**
     * Builds the group chat notification URI used on insert: gcNotificationUri plus the number
     * path and the subtype name, without the gc_from parameter that collectGroupChatUris adds.
     * Only ordinal 3, with data2 added, and ordinal 4 produce a URI; both switches test the same
     * single ordinal, so at most one URI is added per call, and a null subtype adds none.
     */
    public void addGroupChatNotificationUris(List<Uri> uris, ContentValues values) {
        EventsContract.GroupChatNotification.SubType subType = EventsContract.GroupChatNotification.SubType.fromSubtype(values.getAsInteger("subtype"));
        if (subType != null) {
            Uri.Builder builder = EventsContract.GroupChatNotification.gcNotificationUri.buildUpon();
            builder.appendPath(values.getAsString("number"));
            builder.appendQueryParameter("subtype", subType.name());
            // Cases are the ordinals of SubType
            switch (subType.ordinal()) {
                case 3:
                    builder.appendQueryParameter("data2", values.getAsString("data2"));
                    uris.add(builder.build());
                    break;
            }
            switch (subType.ordinal()) {
                case 4:
                    uris.add(builder.build());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Notifies the URI and the fixed list URIs, with no extra group chat URIs.
     */
    public void notifyChange2(Uri uri) {
        notifyChangeUris(uri, null);
    }

    /**
     * Sends a change for the given URI and then for seven fixed EventsContract URIs, so observers
     * of those lists hear of an event change even when the write went through a different route.
     * Extra URIs, when the list is not null, are notified last and in list order. Passing a null
     * observer means no registered observer is left out.
     */
    public void notifyChangeUris(Uri uri, List<Uri> uris) {
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(EventsContract.Messages.messagesUri, null);
        getContext().getContentResolver().notifyChange(EventsContract.EventsColumns.eventsThreadUri, null);
        getContext().getContentResolver().notifyChange(EventsContract.GroupChat.groupChatUri, null);
        getContext().getContentResolver().notifyChange(EventsContract.GroupChat.groupChatThreadUri, null);
        getContext().getContentResolver().notifyChange(EventsContract.EventsColumns.eventsByDateUri, null);
        getContext().getContentResolver().notifyChange(EventsContract.EventsColumns.eventsByNameUri, null);
        getContext().getContentResolver().notifyChange(EventsContract.Calls.callsWithVoicemailsUri, null);

        if (uris != null) {
            for (Uri u : uris) {
                getContext().getContentResolver().notifyChange(u, null);
            }
        }
    }

    /**
     * Derives the date column from timestamp: type 2 rows store the timestamp itself, every other
     * type stores local midnight of that day, computed with Calendar in the default time zone. For
     * example, a timestamp at 14:35:20.123 local time becomes 00:00:00.000 of the same day. The
     * values must contain timestamp, because getAsLong returns a Long that is unboxed here, and
     * when the timestamp is positive they must also contain type; a timestamp of 0 or less leaves
     * date untouched.
     */
    public final void normalizeEventDate(ContentValues values) {
        long timestamp = values.getAsLong("timestamp");
        if (timestamp > 0) {
            if (values.getAsInteger("type") == 2) {
                values.put("date", timestamp);
            } else {
                Calendar c = Calendar.getInstance();
                c.setTime(new Date(timestamp));
                // Clearing hour, minute, second and millisecond keeps year, month and day, so all
                // events of one local day share a date value for the date grouping in queryEvents.
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                values.put("date", c.getTimeInMillis());
            }
        }
    }

    // Handles requests to delete one or more rows.
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String logMessage = "delete:" + uri;
        // Same hundreds-digit dispatch as query: 1 deletes threads, 2 deletes thread_params, and
        // anything else, unmatched URIs included, goes to deleteEvents.
        int type = uriMatcher.match(uri);
        int modificator = type / 100;
        switch (modificator) {
            case 1:
                return deleteThreads(uri, selection, selectionArgs);
            case 2:
                return deleteThreadParams(uri, selection, selectionArgs);
            default:
                return deleteEvents(uri, selection, selectionArgs);
        }
    }

    /**
     * Deletes from thread_params, joining the id test of an id URI and the caller's selection with
     * AND: thread_params/5 with selection "x=?" gives "thread_params._id=5 AND x=?". With the list
     * URI and an empty selection the where clause is null, which deletes every row. Listeners are
     * notified only when at least one row was removed.
     */
    public int deleteThreadParams(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsDeleted = 0;
        int uriType = uriMatcher.match(uri);
        String where = null;
        switch (uriType) {
            case THREAD_PARAMS:
                break;
            case THREAD_PARAMS_ID:
                where = "thread_params._id=" + uri.getLastPathSegment();
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        if (TextUtils.isEmpty(selection)) {
            rowsDeleted = db.delete("thread_params", where, selectionArgs);
        } else {
            if (TextUtils.isEmpty(where)) {
                rowsDeleted = db.delete("thread_params", selection, selectionArgs);
            } else {
                rowsDeleted = db.delete("thread_params", TextUtils.join(" AND ", new String[]{where, selection}), selectionArgs);
            }
        }

        if (rowsDeleted > 0) {
            String logMessage = "deleteThreadsParams rows count:" + rowsDeleted + " for uri:" + uri;

            notifyChange2(uri);
        }

        return rowsDeleted;
    }

    /**
     * Deletes from threads with the same merging as deleteThreadParams, e.g. threads/3 with
     * selection "x=?" gives "threads._id=3 AND x=?". Rows are removed physically, and no change
     * notification is sent even when rows go.
     */
    public int deleteThreads(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsDeleted = 0;
        int uriType = uriMatcher.match(uri);
        String where = null;
        switch (uriType) {
            case THREADS:
                break;
            case THREAD_ID:
                where = "threads._id=" + uri.getLastPathSegment();
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        if (TextUtils.isEmpty(selection)) {
            rowsDeleted = db.delete("threads", where, selectionArgs);
        } else {
            if (TextUtils.isEmpty(where)) {
                rowsDeleted = db.delete("threads", selection, selectionArgs);
            } else {
                rowsDeleted = db.delete("threads", TextUtils.join(" AND ", new String[]{where, selection}), selectionArgs);
            }
        }

        if (rowsDeleted > 0) {
            String logMessage = "deleteThreads rows count:" + rowsDeleted + " for uri:" + uri;
        }

        return rowsDeleted;
    }

    /**
     * Deletes event rows physically; the deleted flag that queryEvents filters on is not used
     * here. Every id route filters by events._id alone, so events/calls/9 removes row 9 whatever
     * its type, while the CALLS, MESSAGES and GROUP_CHAT list routes restrict by type. Other list
     * routes, such as events/voicemails or events/image, throw. The selection is joined with AND
     * as in deleteThreadParams, and the fixed list URIs are notified when rows were removed.
     */
    public int deleteEvents(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsDeleted = 0;
        int uriType = uriMatcher.match(uri);
        String where = null;
        switch (uriType) {
            case EVENTS:
                break;
            case CALLS_ID:
            case MESSAGES_ID:
            case GROUP_CHAT_ID:
            case IMAGE_ID:
            case AUDIO_ID:
            case VIDEO_ID:
            case LOCATION_ID:
            case CONTACTS_VCARD_ID:
            case CALLS_VOICEMAILS_ID:
            case EVENT_ID:
                where = "events._id=" + uri.getLastPathSegment();
                break;
            case CALLS:
                where = "type=1";
                break;
            case MESSAGES:
                where = "type=3";
                break;
            case GROUP_CHAT:
                where = "type=4";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        if (TextUtils.isEmpty(selection)) {
            rowsDeleted = db.delete("events", where, selectionArgs);
        } else {
            if (TextUtils.isEmpty(where)) {
                rowsDeleted = db.delete("events", selection, selectionArgs);
            } else {
                rowsDeleted = db.delete("events", TextUtils.join(" AND ", new String[]{where, selection}), selectionArgs);
            }
        }

        if (rowsDeleted > 0) {
            String logMessage = "Deleted rows count:" + rowsDeleted + " for uri:" + uri;

            notifyChange2(uri);
        }

        return rowsDeleted;
    }

    /**
     * Returns MIME types only for the general events, calls, messages and group chat routes; group
     * chat reuses the message types, and every other route, the thread and media ones included,
     * gets null.
     */
    @Override
    public String getType(Uri uri) {

        switch (uriMatcher.match(uri)) {
            case EVENTS:
            case EVENTS_GROUP_BY_DATE:
            case EVENTS_GROUP_BY_NAME:
                return "vnd.android.cursor.dir/events";
            case CALLS:
                return "vnd.android.cursor.dir/calls";
            case CALLS_ID:
                return "vnd.android.cursor.item/calls";
            case MESSAGES:
                return "vnd.android.cursor.dir/messages";
            case MESSAGES_ID:
                return "vnd.android.cursor.item/messages";
            case GROUP_CHAT:
                return "vnd.android.cursor.dir/messages";
            case GROUP_CHAT_ID:
                return "vnd.android.cursor.item/messages";
            case EVENT_ID:
                return "vnd.android.cursor.item/events";
        }
        return null;

    }

    // Handles requests to update one or more rows.
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // Same hundreds-digit dispatch; thread and thread_params updates call notifyChangeUris
        // only when rows changed, and all other codes go to updateEvents.
        int type = uriMatcher.match(uri);
        int modificator = type / 100;
        switch (modificator) {
            case 1: {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                int count = 0;
                int uriType = uriMatcher.match(uri);
                switch (uriType) {
                    case THREADS:
                        // The list URI uses the caller's selection alone; a null selection updates
                        // every thread row.
                        count = db.update("threads", values, selection, selectionArgs);
                        break;
                    case THREAD_ID:
                        String id = uri.getLastPathSegment();

                        if (TextUtils.isEmpty(selection)) {
                            // With no selection, selectionArgs are dropped because the id is
                            // written into the clause itself; with one, the id clause is prefixed
                            // so the caller's placeholders still line up with their selectionArgs.
                            count = db.update("threads", values, "threads._id=" + id, null);
                        } else {
                            count = db.update("threads", values, "threads._id=" + id +
                                    " and " + selection, selectionArgs);
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown URI: " + uri);
                }

                String logMessage = "updateThread rows count:" + count + " done with uri:" + uri;

                if (count > 0) {
                    notifyChangeUris(uri, null);
                }

                return count;
            }
            case 2: {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                int rowsUpdated = 0;

                int uriType = uriMatcher.match(uri);
                switch (uriType) {
                    case THREAD_PARAMS:
                        rowsUpdated = db.update("thread_params",
                                values,
                                selection,
                                selectionArgs);
                        break;
                    // Mirrors the thread id case: the id is inlined and any caller selection is
                    // joined with "and".
                    case THREAD_PARAMS_ID:
                        String id = uri.getLastPathSegment();
                        if (TextUtils.isEmpty(selection)) {
                            rowsUpdated = db.update("thread_params",
                                    values,
                                    "thread_params._id=" + id,
                                    null);
                        } else {
                            rowsUpdated = db.update("thread_params",
                                    values,
                                    "thread_params._id=" + id
                                            + " and "
                                            + selection,
                                    selectionArgs);
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown URI: " + uri);
                }

                String logMessage = "updateThreadParam rows count:" + rowsUpdated + " done with uri:" + uri;
                if (rowsUpdated > 0) {
                    notifyChangeUris(uri, null);
                }
                return rowsUpdated;
            }
        }

        return updateEvents(uri, values, selection, selectionArgs);
    }

    /**
     * Updates event rows, adding a type restriction for typed routes. Media and EVENT_ID id routes
     * filter only by _id, while typed id routes also require the route's type, so
     * events/messages/7 updates nothing if row 7 is not type 3. GROUP_CHAT_ID also collects group
     * chat notification URIs from the new values, and notifications go out only when at least one
     * row changed.
     */
    public int updateEvents(Uri uri, ContentValues values, String selection,
                            String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsUpdated = 0;
        int uriType = uriMatcher.match(uri);

        List<Uri> groupChatUris = new ArrayList<>();

        switch (uriType) {
            case EVENTS:
                // The selection is used as is; a null selection updates every event row,
                // soft-deleted ones included.
                rowsUpdated = db.update("events",
                        values,
                        selection,
                        selectionArgs);
                break;
            case IMAGE_ID:
            case AUDIO_ID:
            case VIDEO_ID:
            case LOCATION_ID:
            case CONTACTS_VCARD_ID:
            case EVENT_ID:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update("events",
                            values,
                            "events._id=" + id,
                            null);
                } else {
                    rowsUpdated = db.update("events",
                            values,
                            "events._id=" + id
                                    + " and "
                                    + selection,
                            selectionArgs);
                }
                break;
            case CALLS:
                if (TextUtils.isEmpty(selection)) {
                    // With no selection the type is bound as an argument; with one, the literal
                    // type is written in so the caller's selectionArgs still match their own
                    // placeholders one for one.
                    rowsUpdated = db.update("events", values, "type=?", new String[]{Integer.toString(1)});
                } else {
                    rowsUpdated = db.update("events", values,
                            "type=1 and " + selection, selectionArgs);
                }

                break;
            case CALLS_ID:
                // Reuses the id variable declared in the IMAGE_ID case, which one switch block's
                // scope allows; with no selection both id and type are bound as arguments.
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update("events", values,
                            "events._id=? AND type=?",
                            new String[]{id, Integer.toString(1)});
                } else {
                    rowsUpdated = db.update("events", values,
                            "events._id=" + id
                                    + " and type=1"
                                    + " and " + selection,
                            selectionArgs);
                }

                break;
            case CALLS_VOICEMAILS:
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update("events", values, "type=?", new String[]{Integer.toString(2)});
                } else {
                    rowsUpdated = db.update("events", values,
                            "type=2 and " + selection, selectionArgs);
                }

                break;
            case CALLS_VOICEMAILS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update("events", values,
                            "events._id=? AND type=?",
                            new String[]{id, Integer.toString(2)});
                } else {
                    rowsUpdated = db.update("events", values,
                            "events._id=" + id
                                    + " and type=2"
                                    + " and " + selection,
                            selectionArgs);
                }

                break;
            case CALLS_WITH_VOICEMAILS:
                if (TextUtils.isEmpty(selection)) {
                    // Binds both type values, the same pair the CALLS_WITH_VOICEMAILS query route
                    // reads.
                    rowsUpdated = db.update("events", values, "type in (?,?)", new String[]{Integer.toString(1), Integer.toString(2)});
                } else {
                    rowsUpdated = db.update("events", values,
                            "type in (1,2) and " + selection, selectionArgs);
                }

                break;
            case MESSAGES_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update("events", values,
                            "events._id=? AND type=?",
                            new String[]{id, Integer.toString(3)});
                } else {
                    rowsUpdated = db.update("events", values,
                            "events._id=" + id
                                    + " and type=3"
                                    + " and " + selection,
                            selectionArgs);
                }

                break;
            case MESSAGES:
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update("events", values, "type=?", new String[]{Integer.toString(3)});
                } else {
                    rowsUpdated = db.update("events", values,
                            "type=3 and " + selection, selectionArgs);
                }
                break;
            case GROUP_CHAT_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update("events", values,
                            "events._id=? AND type=?",
                            new String[]{id, Integer.toString(4)});
                } else {
                    rowsUpdated = db.update("events", values,
                            "events._id=" + id
                                    + " and type=4"
                                    + " and " + selection,
                            selectionArgs);
                }
                // Runs whether or not a row matched, but the collected URIs are sent only when
                // rowsUpdated is above zero.
                collectGroupChatUris(groupChatUris, values);
                break;
            case GROUP_CHAT:
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update("events", values, "type=?", new String[]{Integer.toString(4)});
                } else {
                    rowsUpdated = db.update("events", values,
                            "type=4 and " + selection, selectionArgs);
                }
                // Unlike GROUP_CHAT_ID, a group chat list update collects no extra notification
                // URIs.
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        String logMessage = "Updated rows count:" + rowsUpdated + " done with uri:" + uri;
        if (rowsUpdated > 0) {
            // Sends the request URI, the fixed list URIs and any group chat URIs; nothing is sent
            // when no row changed.
            notifyChangeUris(uri, groupChatUris);
        }
        return rowsUpdated;
    }
}
