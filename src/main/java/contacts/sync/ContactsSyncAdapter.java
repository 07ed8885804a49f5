/*
 * Runs one contacts sync pass: ContactUploader, then PbxContactSyncAdapter, then
 * WebContactSyncAdapter, in that order and on the same SyncResult. A status broadcast is sent
 * before the pass and another after it. The final status is "fail" if any step recorded a soft or
 * hard error, otherwise "ok".
 */
package contacts.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import app.contacts.http.ContactUploader;
import app.contacts.http.PbxContactSyncAdapter;
import app.contacts.http.WebContactSyncAdapter;

public class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {

  public ContactsSyncAdapter (Context context, boolean autoInitialize) {
    super(context, autoInitialize);
  }

  /**
   * status must not be null. Only "ok" sets the account's finished-sync flag; every status,
   * including "start" and "fail", is broadcast.
   */
  public final void reportStatus(Account account, String status){
    AccountManager accountManager = AccountManager.get(getContext());
    if(status.equals("ok")){
      accountManager.setUserData(account, "com.netlive.pbx.CONTACTS_FINISHED_SYNC", "true");
    }

    Intent intent = new Intent("com.netlive.pbx.CONTACTS_SYNC");
    intent.putExtra("com.netlive.pbx.CONTACTS_SYNC", status);
    getContext().sendBroadcast(intent);
  }

  @Override public void onPerformSync(Account account, Bundle extras, String authority,
      ContentProviderClient provider, SyncResult syncResult) {
    reportStatus(account, "start");
    new ContactUploader().syncContacts(getContext(), account, extras, syncResult);
    new PbxContactSyncAdapter().syncContacts(getContext(), account, extras, syncResult);
    new WebContactSyncAdapter().syncContacts(getContext(), account, extras, syncResult);

    // The errors checked here are those the three steps recorded in syncResult.
    if(syncResult.hasSoftError() || syncResult.hasHardError()){
      reportStatus(account, "fail");
    }
    else{
      reportStatus(account, "ok");
    }
  }
}
