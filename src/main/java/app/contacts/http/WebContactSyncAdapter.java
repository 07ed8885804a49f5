/*
 * Fetches the user's web contacts with WebContactsHttpAction and reconciles them with the
 * account's raw contacts. Contacts whose syncLogin matches a stored source id are updated, new
 * ones are pushed, and raw contacts left unmatched are deleted. Unlike the PBX sync, there is no
 * checksum check, so every run rebuilds the operations.
 */
package app.contacts.http;

import app.util.AppUtils;
import app.contacts.operation.ContactOperationBuilder;
import contacts.sync.BatchOperation;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.jalvatra.contacts.ContactForSync;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

public class WebContactSyncAdapter extends AbstractContactSync {

    @Override
    public void syncContacts(Context context, Account account, Bundle extras, SyncResult syncResult) {
        HttpActionResponse response = AppUtils.executeHttpAction(context,
                new IHttpAction[]{new WebContactsHttpAction()});

        // A non-OK status or missing data counts one IO exception and writes nothing.
        if (!HttpActionResponse.Status.OK.equals(response.getStatus()) || response.getData() == null) {
            syncResult.stats.numIoExceptions++;
            return;
        }

        // On OK, WebContactsHttpAction's parser always returns a set of ContactForSync, so this
        // unchecked cast matches it.
        Set<ContactForSync> contactForSyncs = (Set<ContactForSync>) response.getData();
        try {
            syncWebContacts(context, account, contactForSyncs);
        } catch (IllegalArgumentException e) {
            Log.w("DownloadWebContactToN", "syncContacts failed", e);
            syncResult.stats.numIoExceptions++;
        }
    }


    public final void syncWebContacts(Context context, Account account, Set<ContactForSync> contactForSyncs) {
        BatchOperation batch = new BatchOperation(context, context.getContentResolver());
        Map<String, Long> sourceIdByRawContactIdMap = getSourceIdMap(context, account);
        // A view of the map's values, so removing an id here also drops it from the map; what
        // remains afterwards are raw contacts the server no longer lists.
        Collection<Long> rawContactsToDelete = sourceIdByRawContactIdMap.values();

        for (ContactForSync contact : contactForSyncs) {
            Long rawContactId = sourceIdByRawContactIdMap.get(contact.syncLogin);
            if (rawContactId == null) {
                pushContact(account, contact, batch);
            } else {
                updateContact(context, account, contact, rawContactId, batch);
                rawContactsToDelete.remove(rawContactId);
            }
            // Flushes after more than 300 queued operations to keep each apply bounded.
            if (batch.size() > 300) {
                batch.execute();
            }
        }

        for (Long rawContactId : rawContactsToDelete) {
            ContentProviderOperation operation =
                    ContactOperationBuilder.
                            newDelete(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId)).build();
            batch.operations.add(operation);
        }

        // Commits the deletes together with any operations left over from the loop.
        batch.execute();
    }

    /**
     * Claims only source ids that carry the "web__" prefix that parseContact puts on every web
     * contact.
     */
    @Override
    public boolean isManagedSourceId(String sourceId) {
        return sourceId.startsWith("web__");
    }

}
