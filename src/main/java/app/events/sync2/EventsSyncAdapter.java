/*
 * Synchronises locally stored event rows and their threads with a server in three passes run by
 * onPerformSync. First it collects rows flagged for deletion or sync and uploads them in one
 * request. Only when that request succeeds does it delete those rows or clear their flags. Then it
 * downloads events, using the first response's count to decide between using that response's data
 * directly or fetching pages of up to 500 from the end of the range toward zero; each page is
 * split into completed events, unread incoming ones, and the rest that applyEventChanges merges
 * into the provider. Finally it refreshes thread archive flags when the server's thread timestamp
 * differs from the stored one, and publishes progress and outcome through account user data and
 * broadcasts.
 */
package app.events.sync2;

import app.util.AppUtils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.threads.ThreadsContract;
import app.events.groupchat.EventFactoryRegistry;
import app.events.registry.ReferenceResolver;
import app.events.registry.ResolverRegistry;
import sync.CommandHandler;
import sync.CommandRegistry;
import sync.SiplinkCommandHandler;
import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract.EventsColumns;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * onPerformSync runs provider queries and HTTP actions synchronously and returns only after all
 * passes are done, so the calling thread is blocked for the whole sync.
 */
public class EventsSyncAdapter extends AbstractThreadedSyncAdapter {
    public EventsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Orders threads by the text form of their archived field, compared character by character
     * with String.compareTo, so the order is textual rather than numeric. Being a raw Comparator,
     * any argument that is not a ThreadData fails with ClassCastException.
     */
    public static class ThreadComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            final ThreadData left = (ThreadData) lhs;
            final ThreadData right = (ThreadData) rhs;
            return String.valueOf(left.archived).compareTo(String.valueOf(right.archived));
        }
    }

    /**
     * Removes every event whose isInvalid() is true from both byId and byKey and returns them in
     * ascending id order. Iteration runs over a TreeMap copy so the removals never alter the map
     * being walked. In onPerformSync this runs before applyEventChanges, which keeps these events
     * out of the provider writes.
     */
    public final List<EventData> takeCompletedEvents(EventIndex index) {
        TreeMap<Integer, EventData> copy = new TreeMap<>(index.byId);
        List<EventData> completed = new ArrayList<>();
        for (EventData event : copy.values()) {
            if (event.isInvalid()) {
                completed.add(event);
                index.byId.remove(event.sourceId);
                index.byKey.remove(event.confId);
            }
        }
        return completed;
    }

    /**
     * Returns, without removing them, incoming events that are new and have no confId;
     * onPerformSync later reports their sourceIds to the server as read. They stay in the index,
     * so applyEventChanges still writes them.
     */
    public final List<EventData> collectPendingEvents(EventIndex index) {
        List<EventData> pending = new ArrayList<>();
        for (EventData event : index.byId.values()) {
            if (TextUtils.isEmpty(event.confId) && event.isIncoming() && event.isNew()) {
                pending.add(event);
            }
        }
        return pending;
    }

    /**
     * Writes one downloaded page into the provider. Each received event is matched to stored rows
     * first by sourceId, then through its factory's queryEvents; matched rows are merged with
     * updateFrom, and unmatched, non-deleted events contribute their own buildOperation, all in
     * one batch. Threads of those unmatched events are then inserted or updated in a second batch,
     * after the first has been applied. Failures of either batch are only logged.
     */
    public final void applyEventChanges(EventIndex index) {
        // The copy is the working set: entries are removed as they are matched, so what remains at
        // each stage is still unmatched. An empty page returns here, which also keeps the IN
        // clause below from being empty.
        TreeMap<Integer, EventData> copy = new TreeMap<>(index.byId);
        if (copy.isEmpty()) return;

        Context context = getContext();
        // Resolvers receive the live index, not the copy, and all run before any stored row is
        // read.
        for (Object factory : ResolverRegistry.factories) {
            ((ReferenceResolver) factory).resolveAll(context, index);
        }

        Set<Integer> ids = copy.keySet();
        // The selection is built from the integer ids, e.g. ids 3 and 7 give "source_id IN (3,7)";
        // columns 6 and 7 read below as type and subtype depend on the order of eventsProjection.
        Cursor cursor = getContext().getContentResolver().query(EventsColumns.eventsUri,
                EventsColumns.eventsProjection, "source_id IN (" +
                        TextUtils.join(",", ids) + ")", null, null);

        ArrayList<EventData> updatedEvents = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int type = cursor.getInt(6);
                int subType = cursor.getInt(7);

                // A row whose type and subtype have no registered factory is skipped, and its
                // received event stays in the copy for the second matching pass.
                IEventFactory factory = EventFactoryRegistry.getFactory(type, subType);
                if (factory != null) {
                    EventData saved = factory.fromCursor(cursor);
                    // A stored row with no received counterpart is only logged and gets no
                    // operation.
                    EventData received = copy.get(saved.sourceId);
                    if (received != null) {
                        saved.updateFrom(received);
                        updatedEvents.add(saved);
                        copy.remove(saved.sourceId);
                    } else {
                        Log.e("EventsSyncAdapter",
                                "Cannot handle this event!! Fix me event for sourceId:" +
                                        saved.sourceId + " event:" + saved);
                    }
                }
            }
            cursor.close();
        }

        // Second pass for events not matched by sourceId: the factory's queryEvents looks up
        // stored rows by other criteria, and every match is updated from the received event, even
        // when several rows match. Removing through the iterator drops the event from the copy so
        // it is not also written as unmatched.
        Iterator<EventData> iterator = copy.values().iterator();
        while (iterator.hasNext()) {
            EventData received = iterator.next();
            int type = received.getType();
            int subType = received.subType;

            IEventFactory factory = EventFactoryRegistry.getFactory(type, subType);
            if (factory != null) {
                List<EventData> events = factory.queryEvents(getContext().getContentResolver(), received);
                if (events != null && !events.isEmpty()) {
                    if (events.size() > 1) {
                        Log.e("EventsSyncAdapter", "found " + events.size() + " events matched to " + received + ". Please report this and fixme me!!");
                    }
                    Iterator<EventData> resolvedEvents = events.iterator();
                    while (resolvedEvents.hasNext()) {
                        EventData resolvedEvent = resolvedEvents.next();
                        resolvedEvent.updateFrom(received);
                        updatedEvents.add(resolvedEvent);
                    }
                    iterator.remove();
                }
            }
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (EventData event : updatedEvents) {
            operations.add(event.buildOperation());
        }

        // Keyed by number and type, e.g. "555:2", so when several unmatched events share a key
        // only the last one's thread is kept. Deleted events are skipped entirely: they get
        // neither a thread nor an operation.
        Map<String, ThreadData> threadsByKey = new HashMap<>();
        for (EventData event : copy.values()) {
            if (event.isDeleted()) continue;
            ThreadData thread = event.thread;
            if (thread != null) {
                threadsByKey.put(event.number + ":" + event.getType(), thread);
            }
            operations.add(event.buildOperation());
        }
        // Updates and unmatched events go in one batch; on failure the exception is logged and the
        // thread pass below still runs.
        try {
            getContext().getContentResolver().applyBatch("com.netlive.pbx.db.provider", operations);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e("EventsSyncAdapter", "Cannot apply batch changes for ", e);
        }
        // The same list is reused for the thread batch.
        operations.clear();


        Collection<ThreadData> threads = threadsByKey.values();
        // Each pending thread is looked up by number and type; a missing one is inserted, while a
        // stored one that differs is updated under the stored id only when the pending thread
        // allows INSERT_OR_UPDATE, and otherwise left as it is.
        for (ThreadData pendingThread : threads) {
            String number = pendingThread.number;
            int type = pendingThread.type;
            Cursor threadCursor = getContext().getContentResolver().query(ThreadsContract.threadsUri,
                    ThreadsContract.threadsProjection, "th_number=? AND th_type=?",
                    new String[]{number, Integer.toString(type)}, null);
            ThreadData storedThread = null;
            if (threadCursor != null) {
                if (threadCursor.moveToFirst()) {
                    storedThread = new ThreadData(threadCursor, 0);
                }
                threadCursor.close();
            }

            if (storedThread == null) {
                ContentProviderOperation.Builder insertThread = ContentProviderOperation.newInsert(ThreadsContract.threadsUri);
                insertThread.withValues(pendingThread.toContentValues());
                operations.add(insertThread.build());
            } else if (!storedThread.equals(pendingThread)) {
                if (ThreadData.Operation.INSERT_OR_UPDATE.equals(pendingThread.allowedOperation)) {
                    pendingThread.id = storedThread.id;
                    operations.add(pendingThread.buildUpdateOperation());
                }
            }
        }


        // The list may be empty when no thread needs a change.
        try {
            getContext().getContentResolver().applyBatch("com.netlive.pbx.db.provider", operations);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e("EventsSyncAdapter", "Cannot apply batch changes for ", e);
        }
    }


    /**
     * Runs the whole sync for one account; extras, authority and provider are never read, so
     * callers may pass null for them. The started flag and broadcast come first and the finished
     * broadcast and flags last. Errors are reported only through syncResult.stats.numIoExceptions
     * and the account flags.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

        final AccountManager am = AccountManager.get(getContext());

        // A null account returns before any broadcast or flag change.
        if (account == null) return;

        final Intent startedIntent = new Intent("com.netlive.pbx.EVENTS_SYNC");
        startedIntent.putExtra("com.netlive.pbx.EVENTS_SYNC", "com.netlive.pbx.EVENTS_SYNC_STARTED");
        getContext().sendBroadcast(startedIntent);

        am.setUserData(account, "com.netlive.pbx.EVENTS_SYNC_STARTED", "true");

        //process actions
        PendingEventIds pending = new PendingEventIds();
        // SQL gives AND higher precedence than OR, so this selects rows with source_id >= 0 and
        // sync >= 1, plus every row with deleted >= 1 whatever its source_id. A positive column 20
        // puts the id in pending.ids, whose rows are deleted after upload; otherwise a positive
        // sync column 15 splits ids by column 19 into keys when positive and threadIds when not.
        Cursor cursor = getContext().getContentResolver().query(EventsColumns.eventsUri, EventsColumns.eventsProjection,
                "source_id >=0 AND sync>=1 OR deleted>=1", null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long sourceId = cursor.getLong(1);
                int isFlagChanged = cursor.getInt(20);
                if (isFlagChanged > 0) {
                    pending.ids.add(sourceId);
                } else {
                    int sync = cursor.getInt(15);
                    if (sync > 0) {
                        int local = cursor.getInt(19);
                        if (local > 0) {
                            pending.keys.add(sourceId);
                        } else {
                            pending.threadIds.add(sourceId);
                        }
                    }
                }
            }
            cursor.close();
        }

        // Threads awaiting sync; the type recorded is 1 when column 4 is positive and 2 otherwise.
        cursor = getContext().getContentResolver().query(ThreadsContract.threadsUri, ThreadsContract.threadsProjection,
                "th_sync>=1", null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int count = cursor.getInt(4);
                int type = count > 0 ? 1 : 2;
                pending.entries.add(new PendingEventIds.PendingEntry(cursor.getInt(2), type, cursor.getString(1)));
            }
            cursor.close();
        }

        // The upload is sent only when at least one of the four lists has entries.
        boolean isEmpty = pending.ids.isEmpty() && pending.keys.isEmpty() && pending.threadIds.isEmpty() && pending.entries.isEmpty();
        if (!isEmpty) {
            EventFlagsUploadAction action = new EventFlagsUploadAction(pending);
            HttpActionResponse response = AppUtils.executeHttpAction(getContext(), new IHttpAction[]{action});
            // Local flags are cleared only after the server accepts the upload; on any other
            // status every row stays flagged, so the queries above pick it up again on the next
            // sync.
            if (response.getStatus() == HttpActionResponse.Status.OK) {


                if (!pending.ids.isEmpty()) {
                    // Rows listed in ids are removed locally once uploaded.
                    List<Long> forDelete = pending.ids;
                    String whereClause = "source_id in (" + TextUtils.join(",", forDelete) + ")";
                    String msgString = "deleting followed events with sourceId:" + forDelete.toString();
                    getContext().getContentResolver().delete(EventsColumns.eventsUri, whereClause, null);
                }


                List<Long> uuids = pending.keys;
                // Copied so that adding threadIds leaves pending.keys unchanged; both groups get
                // sync = 0.
                uuids = new ArrayList<>(uuids);
                uuids.addAll(pending.threadIds);
                if (!uuids.isEmpty()) {
                    String threadsMsgString = "mark as synced followed events with sourceId:" + uuids.toString();
                    ContentValues cv = new ContentValues();
                    cv.put("sync", 0);
                    String whereClause = "source_id in (" + TextUtils.join(",", uuids) + ")";
                    getContext().getContentResolver().update(EventsColumns.eventsUri, cv, whereClause, null);
                }

                List<String> numbers;
                if (pending.entries.isEmpty()) {
                    numbers = new ArrayList<>();
                } else {
                    numbers = new ArrayList<>();
                    // Entry keys are later matched against th_number.
                    for (PendingEventIds.PendingEntry entry : pending.entries) {
                        numbers.add(entry.key);
                    }
                }
                if (!numbers.isEmpty()) {
                    String threadsMsgString = "mark as synced followed threads:" + numbers.toString();
                    ContentValues cv = new ContentValues();
                    cv.put("th_sync", 0);
                    List<String> quotedNumbers = new ArrayList<>();
                    for (String number : numbers) {
                        // Thread numbers are strings, so each is quoted and escaped with
                        // sqlEscapeString before joining into the IN clause; event ids above are
                        // numbers and are joined unquoted.
                        quotedNumbers.add(DatabaseUtils.sqlEscapeString(String.valueOf(number)));
                    }
                    String whereClause = "th_number in (" + TextUtils.join(",", quotedNumbers) + ")";
                    getContext().getContentResolver().update(ThreadsContract.threadsUri, cv, whereClause, null);
                }
            }
        }


        //fetch events if needed
        final AccountManager accountManager = AccountManager.get(getContext());
        // Timestamp saved by the last download that finished with a range count and no error,
        // passed below as ifModifiedSince.
        String lastModDate = accountManager.getUserData(account, "event_sync_last_date");


        String lastModDateLog = "downloadEvents before lastModDate:" + lastModDate;
        // True once a sync has finished without error; the request gets the negation, so it
        // receives true until the first error-free sync completes.
        boolean initialSync = "true".equals(accountManager.getUserData(account, "com.netlive.pbx.EVENTS_FIRST_TIME_SYNC_FINISHED"));

        // The first request, range 0 to 500, returns the total count as its first value and, when
        // the total is below 500, is used as the only page.
        EventsDownloadRequest downloadRequest = new EventsDownloadRequest(getContext(), !initialSync);
        downloadRequest.rangeStart = 0;
        downloadRequest.rangeEnd = 500;
        if (!TextUtils.isEmpty(lastModDate)) {
            downloadRequest.ifModifiedSince = lastModDate;
        }

        HttpActionResponse res = AppUtils.executeHttpAction(getContext(), new IHttpAction[]{downloadRequest});

        List<EventData> completed = new ArrayList<>();
        List<EventData> toMarkAsRead = new ArrayList<>();

        boolean anyEventError = res.getStatus() != HttpActionResponse.Status.OK;
        // without a range count the downloaded events are neither stored nor counted as an error
        boolean rangeMissing = false;

        String threadLastModDate = null;
        if (!anyEventError) {
            Map<String, String> headers = res.getHeaders();
            if (headers != null) {
                lastModDate = headers.get("Last-Modified");
                threadLastModDate = headers.get("X-Threads-Last-Modified");
            }

            // values[0] holds the total event count; a missing or unparsable value leaves -1,
            // which sets rangeMissing.
            String[] values = res.getValues();
            int eventsCount = -1;

            try {
                if (values != null && values.length > 0) {
                    eventsCount = Integer.parseInt(values[0]);
                }
            } catch (NumberFormatException e) {
                Log.w("EventsSyncAdapter", "Cannot parse range count", e);
            }
            if (eventsCount == -1) {
                Log.e("qweqwe", !VippieApplication.foreground + " " + !VippieApplication.screenOn);
                rangeMissing = true;
            } else {
                String lastModDateLog2 = "downloadEvents: after lastModDate:" + lastModDate + " eventsCount:" + eventsCount;
                // Below rangeEnd the first response's data is used as the only page; at 500 or
                // more that data is not used and all events are fetched again page by page.
                if (eventsCount < downloadRequest.rangeEnd) {
                    EventIndex index = (EventIndex) res.getData();
                    completed.addAll(takeCompletedEvents(index));
                    toMarkAsRead.addAll(collectPendingEvents(index));
                    applyEventChanges(index);
                } else {
                    int start;
                    int offset = 500;
                    int errorCount = 0;
                    int totalCount = eventsCount;
                    // Pages are fetched from the end of the range toward zero: a count of 1200
                    // gives 700 to 1200, then 200 to 700, then 0 to 200. A failed page is retried
                    // with the same bounds, any success resets errorCount, and three failures in a
                    // row end the loop.
                    while (totalCount > 0 && errorCount < 3) {
                        start = Math.max(0, totalCount - offset);
                        downloadRequest.rangeStart = start;
                        downloadRequest.rangeEnd = totalCount;
                        HttpActionResponse response = AppUtils.executeHttpAction(getContext(), new IHttpAction[]{downloadRequest});
                        String pageRange = "downloadEvents: range from:" + start + " to:" + totalCount;
                        if (response.getStatus() == HttpActionResponse.Status.OK) {
                            EventIndex events = (EventIndex) response.getData();
                            completed.addAll(takeCompletedEvents(events));
                            toMarkAsRead.addAll(collectPendingEvents(events));
                            applyEventChanges(events);
                            totalCount = start;
                            errorCount = 0;
                        } else {
                            errorCount++;
                        }
                    }
                    // errorCount can only be nonzero on exit after three straight failures with
                    // totalCount still above 0, so a nonzero value means some pages were never
                    // fetched.
                    if (errorCount == 0) {
                        anyEventError = false;
                    } else {
                        anyEventError = true;
                    }
                }
            }
        }
        // Runs only after a download that finished with a range count and no error: the stored
        // timestamp moves forward, completed events are dispatched, read reports are sent and
        // matching local rows are deleted.
        if (!rangeMissing && !anyEventError) {
            // A response without Last-Modified yields null here, so no new timestamp is saved.
            if (!TextUtils.isEmpty(lastModDate)) {
                AccountManager am2 = AccountManager.get(getContext());
                am2.setUserData(account, "event_sync_last_date", lastModDate);
            }
            // Completed events whose data1 contains "phones" are dispatched at once, in list
            // order. For block events the JSON after the first colon is parsed and keyed by its
            // blocked or unblocked value, unblocked winning when both exist; later events replace
            // earlier ones with the same value, so only the last per value is dispatched, in
            // ascending key order.
            Map<String, EventData> lastEvents = new TreeMap<>();
            Iterator<EventData> iterator = completed.iterator();
            while (iterator.hasNext()) {
                EventData event = iterator.next();
                String extraInfo = event.getData("data1");
                if (extraInfo.contains("phones")) {
                    dispatchEvent(event);
                } else if (extraInfo.contains("blocked") || extraInfo.contains("unblocked")) {
                    try {
                        String status = extraInfo.substring(extraInfo.indexOf(":") + 1);
                        JSONObject object = new JSONObject(status);
                        String msg = null;
                        if (object.has("blocked")) {
                            msg = object.getString("blocked");
                        }
                        if (object.has("unblocked")) {
                            msg = object.getString("unblocked");
                        }
                        lastEvents.put(msg, event);
                    } catch (JSONException e) {
                        Log.e("EventsSyncAdapter", "Error during processing command", e);
                    }
                }
            }
            Collection<EventData> collection = lastEvents.values();
            for (EventData ed : collection) {
                dispatchEvent(ed);
            }

            // The sourceIds go as a JSON array under "id" in a setRead request, e.g. ids 4 and 9
            // give {"id":[4,9]}. On OK only the in-memory events get state 2; no provider write
            // follows here, and a failed request is not retried in this run.
            if (!toMarkAsRead.isEmpty()) {
                try {
                    List<Integer> ids = new ArrayList<>();
                    for (EventData event : toMarkAsRead) {
                        ids.add(event.sourceId);
                    }
                    JSONObject payload = new JSONObject();
                    payload.put("id", new JSONArray("[" + TextUtils.join(",", ids) + "]"));
                    EventsRequest request = new EventsRequest("setRead", payload);

                    HttpActionResponse httpActionResponse = AppUtils.executeHttpAction(getContext(), new IHttpAction[]{request});
                    if (httpActionResponse.getStatus() == HttpActionResponse.Status.OK) {
                        for (EventData event : toMarkAsRead) {
                            event.state = 2;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Deletes rows with source_id -1 and type 1, and rows with source_id -1, type 3 and
            // pay 1.
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            ContentProviderOperation.Builder deleteOperation = ContentProviderOperation.newDelete(EventsColumns.eventsUri);
            deleteOperation.withSelection(
                    "(source_id is -1 AND type = 1) OR (source_id is -1 AND type = 3 AND pay =1 )",
                    null);
            operations.add(deleteOperation.build());

            try {
                getContext().getContentResolver().applyBatch("com.netlive.pbx.db.provider", operations);
            } catch (RemoteException | OperationApplicationException e) {
                Log.e("EventsSyncAdapter", "Cannot apply batch changes for ", e);
            }
        } else if (!rangeMissing) {
            // A failed download increments numIoExceptions, which makes syncResult.hasError() true
            // and sets the failed flag below; a missing range count does not.
            syncResult.stats.numIoExceptions++;
        }

        // The thread pass depends only on the thread timestamp header, which is read only when the
        // first download request succeeded; it still runs if later pages failed.
        if (!TextUtils.isEmpty(threadLastModDate)) {
            final AccountManager accountManager2 = AccountManager.get(getContext());
            lastModDate = accountManager2.getUserData(account, "event_sync_thread_last_date");
            if (!threadLastModDate.equals(lastModDate)) {
                String threadLogMessage = "downloadThreadsIfNeeded before lastModDate:" + lastModDate;
                // The stored thread timestamp, null before the first successful fetch, is passed
                // to the fetch action.
                HttpActionResponse threadsResponse = AppUtils.executeHttpAction(getContext(), new IHttpAction[]{new ThreadFlagsFetchAction(lastModDate)});
                if (threadsResponse.getStatus() == HttpActionResponse.Status.OK) {
                    Map<String, ThreadData> threads = (Map<String, ThreadData>) threadsResponse.getData();
                    if (threads != null && !threads.isEmpty()) {

                        List<String> quotedNumbers = new ArrayList<>();
                        for (String number : threads.keySet()) {
                            quotedNumbers.add(DatabaseUtils.sqlEscapeString(String.valueOf(number)));
                        }
                        // Only local threads whose number appears in the response are read, so a
                        // remote thread without a local row is never created here.
                        Cursor threadsCursor = getContext().getContentResolver().query(ThreadsContract.threadsUri,
                                ThreadsContract.threadsProjection,
                                "th_number in (" + TextUtils.join(",", quotedNumbers) + ")",
                                null, null);
                        if (threadsCursor != null) {
                            ArrayList<ContentProviderOperation> threadsOperations = new ArrayList<>();
                            while (threadsCursor.moveToNext()) {
                                ThreadData thread = new ThreadData(threadsCursor, 0);
                                ThreadData remoteThread = threads.get(thread.number);
                                // A local thread is written only when number and type both match
                                // and archived differs; an id of -1 turns the write into an
                                // insert, otherwise the row is updated through its id URI.
                                if (remoteThread != null && remoteThread.type == thread.type) {
                                    boolean isUpdate = thread.archived != remoteThread.archived;
                                    if (isUpdate) {
                                        thread.archived = remoteThread.archived;
                                        ContentProviderOperation threadUpdateOperation;
                                        if (thread.id == -1) {
                                            ContentProviderOperation.Builder threadInsertOperation = ContentProviderOperation.newInsert(ThreadsContract.threadsUri);
                                            threadInsertOperation.withValues(thread.toContentValues());
                                            threadUpdateOperation = threadInsertOperation.build();
                                        } else {
                                            ContentProviderOperation.Builder update = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ThreadsContract.threadsUri, Long.toString(thread.id)));
                                            update.withValues(thread.toContentValues());
                                            threadUpdateOperation = update.build();
                                        }
                                        threadsOperations.add(threadUpdateOperation);
                                    }
                                }
                            }
                            threadsCursor.close();
                            if (!threadsOperations.isEmpty()) {
                                try {
                                    getContext().getContentResolver().applyBatch("com.netlive.pbx.db.provider", threadsOperations);
                                } catch (RemoteException | OperationApplicationException e) {
                                    Log.e("EventsSyncAdapter", "Cannot apply batch changes for ", e);
                                }
                            }
                        }
                    }
                    // The new thread timestamp is saved after any OK response, even when the map
                    // was empty or the batch failed.
                    accountManager2.setUserData(account, "event_sync_thread_last_date", threadLastModDate);
                }
            }
        }

        // numIoExceptions is the only part of syncResult this method changes. The first-time flag
        // is set once and never cleared here; FINISHED becomes true either way and FAILED records
        // the outcome.
        if (!syncResult.hasError()) {
            if (TextUtils.isEmpty(am.getUserData(account, "com.netlive.pbx.EVENTS_FIRST_TIME_SYNC_FINISHED"))) {
                am.setUserData(account, "com.netlive.pbx.EVENTS_FIRST_TIME_SYNC_FINISHED", "true");
            }

            am.setUserData(account, "com.netlive.pbx.EVENTS_SYNC_FINISHED", "true");
            am.setUserData(account, "com.netlive.pbx.EVENTS_SYNC_FAILED", "false");
        } else {
            am.setUserData(account, "com.netlive.pbx.EVENTS_SYNC_FINISHED", "true");
            am.setUserData(account, "com.netlive.pbx.EVENTS_SYNC_FAILED", "true");
        }
        // Mirrors the started broadcast with the finished value in the same extra; the started
        // flag is cleared last.
        final Intent finishedIntent = new Intent("com.netlive.pbx.EVENTS_SYNC");
        finishedIntent.putExtra("com.netlive.pbx.EVENTS_SYNC", "com.netlive.pbx.EVENTS_SYNC_FINISHED");
        getContext().sendBroadcast(finishedIntent);
        am.setUserData(account, "com.netlive.pbx.EVENTS_SYNC_STARTED", "false");
    }

    /**
     * Passes the event's number and data1 to the handler registered under code -1; with no such
     * handler the event is dropped without a log.
     */
    public final void dispatchEvent(EventData event) {
        CommandHandler commandHandler = CommandRegistry.handlersByCode.get(-1);
        if (commandHandler != null) {
            ((SiplinkCommandHandler) commandHandler).handleCommand(getContext(), event.number, event.getData("data1"));
        }
    }
}
