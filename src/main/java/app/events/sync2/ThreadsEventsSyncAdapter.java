/*
 * Runs one sync pass for an account. It broadcasts a start intent, fetches past events with
 * PastSynchronizationAction, merges them into the events provider and the threads table, runs
 * command events and broadcasts a finish intent. Constructor arguments are stored in static fields
 * that onPerformSync and handleCommandEvent read, so the values from the most recently built
 * adapter apply to every instance. Server events arrive in an EventIndex keyed by source id.
 * Stored rows with those ids are updated, events a factory can match by query update the matches,
 * and the remaining non-deleted events each get their own operation. Invalid events are removed
 * from the index and handled as commands instead.
 */
package app.events.sync2;

import app.util.AppUtils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.http.HttpActionResponse;
import app.threads.ThreadsContract;
import app.events.groupchat.EventFactoryRegistry;
import app.events.registry.ReferenceResolver;
import app.events.registry.ResolverRegistry;
import sync.CommandRegistry;
import sync.CommandHandler;
import sync.SiplinkCommandHandler;
import app.util.StringBuilders;

public class ThreadsEventsSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Overwritten by each constructor call and shared by all instances.
     */
    public static Context appContext;
    public static String authToken;
    public static String userId;
    public static ThreadsEventsSyncAdapter instance;
    public static boolean useSecure;

    public ThreadsEventsSyncAdapter(Context context,
            boolean autoInitialize,
            String userId,
            String token,
            boolean useSecure) {
        super(context, autoInitialize);
        ThreadsEventsSyncAdapter.authToken = token;
        ThreadsEventsSyncAdapter.userId = userId;
        ThreadsEventsSyncAdapter.useSecure = useSecure;
        appContext = context;
    }

    public final void handleCommandEvent(EventData event) {
        // Handlers are always looked up under code -1, whatever the event contains. Without a
        // registered handler the event is skipped without any log.
        final int key = -1;
        
        CommandHandler handler = CommandRegistry.handlersByCode.get(key);
        if(handler != null) {
            ((SiplinkCommandHandler) handler).handleCommand(appContext, event.number, event.getData("data1"));
        }
    }
    
    @Override
    public void onPerformSync(Account account,
            Bundle extras,
            String authority,
            ContentProviderClient provider,
            SyncResult syncResult) {

        // A null account skips the whole pass, including both broadcasts and the account flag.
        if (account != null) {
            Intent intent = new Intent("com.netlive.pbx.EVENTS_SYNC");
            intent.putExtra("com.netlive.pbx.EVENTS_SYNC", "com.netlive.pbx.EVENTS_SYNC_STARTED_PER_THREAD");
            getContext().sendBroadcast(intent);

            PastSynchronizationAction action = new PastSynchronizationAction(userId, appContext, authToken, useSecure);
            // Runs synchronously on the sync thread, so the merge below starts only once the whole
            // response is available.
            HttpActionResponse response = AppUtils.executeHttpAction(appContext, action);

            // Set right after the request, whether or not it succeeded.
            appContext.getSharedPreferences("PastSynchronizationPreference", Context.MODE_PRIVATE)
                    .edit().putBoolean("EnableToSync", true).apply();
            
            final List<EventData> processCommands = new ArrayList<EventData>();

            // Becomes false only when the fetch status is OK. A missing range count does not make
            // it true again.
            boolean hasError = true;
            
            processing: {
                if (response.getStatus() == HttpActionResponse.Status.OK) {

                    hasError = false;
                    // The first value only acts as a gate. Any parsed number other than -1,
                    // including 0, lets processing continue. A missing, empty or non-numeric value
                    // keeps -1, and so does a parsed -1.
                    int step = -1;
                    String[] range = response.getValues();
                    
                    if (range != null && range.length > 0) {
                        
                        try {
                            step = Integer.parseInt(range[0]);
                        } catch (NumberFormatException e) {
                            Log.w("ThreadsEventsAdapter", "Cannot parse range count", e);
                        }
                    }
                    
                    // Without a range count neither events nor commands are processed
                    if (step == -1) {
                        // Leaves the whole labelled block. This skips the merge and the command
                        // handling, and the I/O error count is not incremented either.
                        break processing;
                    }

                    EventIndex index = (EventIndex)response.getData();
                    // Iterating a copy keeps the loop independent of index.remove. The TreeMap
                    // yields events in ascending source id order.
                    SortedMap<Integer, EventData> eventsById = new TreeMap<Integer, EventData>(index.byId);
                    List<EventData> toDelete = new ArrayList<EventData>();
                    for (EventData event : eventsById.values()) {
                        
                        if (event.isInvalid()) {
                            toDelete.add(event);
                            index.remove(event);
                            continue;
                        }
                    }
                    
                    // Invalid events are what the command step below reads, in ascending source id
                    // order.
                    processCommands.addAll(toDelete);

                    // Source ids is keys.
                    eventsById = new TreeMap<Integer, EventData>(index.byId);
                    // Rebuilt from the index after the removals so only valid events remain. An
                    // empty index skips every database batch in this block.
                    if (!eventsById.isEmpty()) {
                        
                        // Every registered resolver sees the whole index, in registry order,
                        // before any database work.
                        for (Object reference : ResolverRegistry.factories) {
                            ((ReferenceResolver) reference).resolveAll(appContext, index);
                        }

                        // Step 1 Build update batch
                        final Set<Integer> eventSourceIds = eventsById.keySet();
                        // All server source ids go into one IN clause. Each returned row is turned
                        // back into an event by the factory chosen from columns 6 and 7 of the
                        // projection. A row whose factory is missing is skipped.
                        Cursor cursor = appContext.getContentResolver().query(EventsContract.EventsColumns.eventsUri,
                                EventsContract.EventsColumns.eventsProjection,
                                StringBuilders.create("source_id IN (").append(TextUtils.join(",", eventSourceIds)).append(")")
                                        .toString(),
                                null,
                                null);

                        List<EventData> toInsert = new ArrayList<EventData>();
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                IEventFactory factory = EventFactoryRegistry.getFactory(cursor.getInt(6),
                                        cursor.getInt(7));
                                if (factory != null) {
                                    EventData eventData = factory.fromCursor(cursor);
                                    // A matched row takes the server values and its source id
                                    // leaves eventsById. For example, server ids {10, 11} with a
                                    // stored row for 10 leave only 11 for step 2.
                                    EventData dataFromServer = eventsById.get(eventData.sourceId);
                                    if (dataFromServer != null) {
                                        eventData.updateFrom(dataFromServer);
                                        toInsert.add(eventData);
                                        eventsById.remove(eventData.sourceId);
                                        continue;
                                    }

                                    // A stored row with no server counterpart is only logged and
                                    // gets no operation.
                                    Log.e("ThreadsEventsAdapter", StringBuilders.create("Cannot handle this event!! Fix me event for sourceId:").append(eventData.sourceId).append(" event:").append(eventData).toString());
                                }
                            }
                            cursor.close();
                        }

                        // Step 2 Build insert batch
                        Iterator<EventData> iterator = eventsById.values().iterator();
                        while(iterator.hasNext()) {
                            EventData event = iterator.next();
                            
                            // Event has sourceId and corresponding record missing in DB
                            IEventFactory factory = EventFactoryRegistry.getFactory(event.getType(), event.subType);
                            if (factory != null) {
                                // The factory looks for existing rows by other fields of the
                                // event. Every match, even several, is updated from the server
                                // event, and the event then leaves eventsById so it gets no
                                // separate operation.
                                List<EventData> events = factory.queryEvents(appContext.getContentResolver(), event);
                                if (events != null && !events.isEmpty()) {
                                    if (events.size() > 1) {
                                        Log.e("ThreadsEventsAdapter",
                                                StringBuilders.create("found ").append(events.size())
                                                        .append(" events matched to ")
                                                        .append(event)
                                                        .append(". Please report this and fixme me!!")
                                                        .toString());
                                    }

                                    for (EventData eventData : events) {
                                        eventData.updateFrom(event);
                                        toInsert.add(eventData);
                                    }
                                    iterator.remove();
                                }
                            }
                        }
                        

                        // Operations for updated rows come first, followed by those for events
                        // that still have no match. All of them are applied in one batch.
                        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                        for (EventData event : toInsert) {
                            operations.add(event.buildOperation());
                        }

                        // Only unmatched, non-deleted events feed this map. It is keyed by number
                        // and type, so several events of one thread keep only the last thread data
                        // seen.
                        Map<String, ThreadData> requestedThreads = new HashMap<String, ThreadData>();
                        for (EventData event : eventsById.values()) {
                            
                            if(event.isDeleted()) {
                                continue;
                            }
                            
                            ThreadData thread = event.thread;
                            if (thread != null) {
                                requestedThreads.put(event.number + ':' + event.getType(), thread);
                            }

                            operations.add(event.buildOperation());
                        }

                        try {
                            // A failed batch is only logged, and the thread step below still runs.
                            appContext.getContentResolver().applyBatch("com.netlive.pbx.db.provider", operations);
                        } catch (RemoteException | OperationApplicationException e) {
                            Log.e("ThreadsEventsAdapter", "Cannot apply batch changes for ", e);
                        }

                        // collect updates for threads
                        operations.clear();
                        // Each requested thread is looked up by number and type. Only the first
                        // matching row is read.
                        for (ThreadData thread : requestedThreads.values()) {
                            final String number = thread.number;
                            final int type = thread.type;
                            cursor = appContext.getContentResolver().query(ThreadsContract.threadsUri, ThreadsContract.threadsProjection,
                                    "th_number=? AND th_type=?", new String[] {
                                            number, Integer.toString(type)
                            }, null);
                            ThreadData existed = null;
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    existed = new ThreadData(cursor, 0);
                                }
                                cursor.close();
                            }

                            if (existed != null) {
                                // An existing thread is rewritten only when it differs and its
                                // allowed operation is INSERT_OR_UPDATE. Its row id is copied so
                                // the update targets that row. A thread with no row is always
                                // inserted.
                                if (!existed.equals(thread) && ThreadData.Operation.INSERT_OR_UPDATE.equals(thread.getAllowedOperation())) {
                                    thread.id = existed.id;
                                    operations.add(thread.buildUpdateOperation());
                                }
                            } else {
                                operations.add(thread.buildInsertOperation());
                            }
                        }

                        try {
                            appContext.getContentResolver().applyBatch("com.netlive.pbx.db.provider", operations);
                        } catch (RemoteException | OperationApplicationException e) {
                            Log.e("ThreadsEventsAdapter", "Cannot apply batch changes for ", e);
                        }
                    }
                }

                // Reached after an OK fetch that had a range count, even when the index held no
                // valid events.
                if (!hasError) {
                    // Process commands
                    final Map<String, EventData> mapToProcess = new TreeMap<String, EventData>();
                    for (EventData eventData : processCommands) {
                        String data = eventData.getData("data1");
                        // Commands mentioning phones run at once, in list order.
                        if (data.contains("phones")) {
                            handleCommandEvent(eventData);

                        } else if (data.contains("blocked") || data.contains("unblocked")) {
                            try {
                                // The JSON is read from after the first colon. For example,
                                // 'cmd:{"blocked":"123"}' is keyed by 123. When both keys are
                                // present, unblocked wins because it is read last.
                                JSONObject json = new JSONObject(data.substring(data.indexOf(":") + 1));
                                String key = null;
                                if (json.has("blocked")) {
                                    key = json.getString("blocked");
                                }

                                if (json.has("unblocked")) {
                                    key = json.getString("unblocked");
                                }

                                if (key != null) {
                                    mapToProcess.put(key, eventData);
                                }
                            } catch (JSONException e) {
                                Log.e("ThreadsEventsAdapter", "Error during processing command", e);
                            }
                        }
                    }

                    for (EventData event : mapToProcess.values()) {
                        handleCommandEvent(event);
                    }

                    // Delete system events that have no source id
                    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                    // Runs after every pass that reaches the command step. It uses its own batch
                    // to delete rows with source_id -1 and type 1.
                    ContentProviderOperation.Builder operation = ContentProviderOperation.newDelete(EventsContract.EventsColumns.eventsUri);
                    operation.withSelection("source_id is -1 AND type = 1", null);
                    operations.add(operation.build());

                    try {
                        appContext.getContentResolver().applyBatch("com.netlive.pbx.db.provider", operations);
                    } catch (RemoteException | OperationApplicationException e) {
                        Log.e("ThreadsEventsAdapter", "Cannot apply batch changes for ", e);
                    }
                } else {
                    // Only a fetch whose status is not OK gets here.
                    syncResult.stats.numIoExceptions++;
                }
            }

            // Both the account flag and the finish broadcast follow every pass with a non-null
            // account, including failed or skipped ones.
            AccountManager.get(getContext()).setUserData(account, "com.netlive.pbx.EVENTS_SYNC_FINISHED", "true");

            Intent finishedIntent = new Intent("com.netlive.pbx.EVENTS_SYNC");
            finishedIntent.putExtra("com.netlive.pbx.EVENTS_SYNC", "com.netlive.pbx.EVENTS_SYNC_FINISHED");
            getContext().sendBroadcast(finishedIntent);
        }
    }
}
