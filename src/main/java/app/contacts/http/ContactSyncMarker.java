package app.contacts.http;

import android.accounts.Account;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

/**
 * One step of the contacts sync run by ContactsSyncAdapter.
 */
public interface ContactSyncMarker {
    void syncContacts(Context context, Account account, Bundle extras, SyncResult syncResult);
}
