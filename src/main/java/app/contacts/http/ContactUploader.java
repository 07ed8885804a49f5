/*
 * Sends the device phone book to the server and applies the changes it returns. When the account's
 * upload setting is "true", it groups phone and app data rows by contact. It deletes raw contacts
 * and rows linked to no phone-book entry, then uploads the remaining non-pbx contacts as a "full"
 * list. It then polls for deltas under the returned request id and turns them into add and delete
 * operations. When uploading is off, a flag in the account's user data steps through states so
 * that one empty list is reported to the server.
 */
package app.contacts.http;

import app.util.AppUtils;
import app.contacts.operation.ContactOperationBuilder;
import contacts.sync.BatchOperation;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.contacts.sync.provider.PhoneBookContact;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

public class ContactUploader implements ContactSyncMarker{

  @Override
  public void syncContacts(Context context, Account account, Bundle extras, SyncResult syncResult) {
    // After a successful upload this flag is "false"; the next sync with uploading off sends an
    // empty list and sets it to "true"; the sync after that clears it to ""; once empty, later
    // syncs with uploading off do nothing.
    final String emptyListFlag = "is_uploaded_empty_contact_list";
    AccountManager am = AccountManager.get(context);
    String uploadEnable = am.getUserData(account, "contacts_sync_upload_contact_enable");
    // A missing or empty setting counts as false; any value other than a case-insensitive "true"
    // is false too.
    if (Boolean.valueOf(TextUtils.isEmpty(uploadEnable) ? false : Boolean.valueOf(uploadEnable))) {

      boolean isUpdateFinishedSuccessfully = true;

      List<PhoneBookContact> all = new ArrayList<PhoneBookContact>();
      Map<Integer, PhoneBookContact> hash = new HashMap<Integer, PhoneBookContact>();

      // Starting at -1 makes the first row that is not skipped open a new contact, so currContact
      // is set before updatePhoneIds runs.
      int lastContactId = -1;
      PhoneBookContact currContact = null;
      // Rows are sorted by contact id, so all rows of one contact come together; the grouping
      // below depends on this order.
      Cursor contactsCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
          new String[]{ContactsContract.Data.CONTACT_ID, // 0
              ContactsContract.Data.RAW_CONTACT_ID,      // 1
              ContactsContract.Data.DATA1,         // 2
              ContactsContract.Data.DATA2,         // 3
              ContactsContract.Data.DATA3,         // 4
              ContactsContract.Data.DISPLAY_NAME,  // 5
              ContactsContract.RawContacts.ACCOUNT_TYPE, // 6
              ContactsContract.Data.MIMETYPE,   // 7
              ContactsContract.Data._ID   // 8
          },
          "mimetype IN (?,?,?,?,?,?)",
          new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "vnd.android.cursor.item/vnd.com.netlive.pbx.phone", "vnd.android.cursor.item/vnd.com.netlive.pbx.phone.out",
              "vnd.android.cursor.item/vnd.com.netlive.pbx.video", "vnd.android.cursor.item/vnd.com.netlive.pbx.message.out" ,"vnd.android.cursor.item/vnd.com.netlive.pbx.message"},
          ContactsContract.Data.CONTACT_ID);

      if (contactsCursor != null) {
        try {
          while (contactsCursor.moveToNext()) {
            // Skip contacts stored on the SIM card
            String accountType = contactsCursor.getString(6);
            if ("vnd.sec.contact.sim".equals(accountType)) {
              continue;
            }
            String mimeType = contactsCursor.getString(7);
            // A new contact id starts a new PhoneBookContact, kept in order in all and by id in
            // hash for the delta lookups later.
            if (lastContactId != contactsCursor.getInt(0)) {
              lastContactId = contactsCursor.getInt(0);
              currContact = new PhoneBookContact(lastContactId, contactsCursor.getString(5));
              all.add(currContact);
              hash.put(lastContactId, currContact);
            }
            currContact.updatePhoneIds(account, contactsCursor.getString(2), contactsCursor.getInt(3),
                contactsCursor.getString(4), mimeType, contactsCursor.getString(6), contactsCursor.getLong(8), contactsCursor.getInt(1));
          }
        } finally {
          contactsCursor.close();
        }
      }

      BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());

      // cleanup no pbx contacts
      List<PhoneBookContact> contactsToDelete = new ArrayList<PhoneBookContact>();
      // A non-pbx contact is queued for cleanup as soon as one of its phones has foreignId -1.
      for (PhoneBookContact contact : all) {
        if (!contact.isPbxContact()) {
          for (Map.Entry<String, PhoneBookContact.PhoneIds> entry : contact.phones.entrySet()) {
            if (entry.getValue().foreignId == -1L) {
              contactsToDelete.add(contact);
              break;
            }
          }
        }
      }
      for (PhoneBookContact contact : contactsToDelete) {
        String message = "Cleanup no paired contact:" + contact;
        // With several phones, the whole raw contact is removed only if no phone has both a
        // foreignId and an ourId above -1; otherwise just the phones with foreignId -1 are
        // removed.
        if (contact.phones.size() > 1) {
          boolean deleteWhole = true;
          for (Map.Entry<String, PhoneBookContact.PhoneIds> entry : contact.phones.entrySet()) {
            PhoneBookContact.PhoneIds phone = entry.getValue();
            if (phone.foreignId > -1L && phone.ourId > -1L) {
              deleteWhole = false;
            }
          }
          if (deleteWhole) {
            ContentProviderOperation operationDeleteRawContact = ContactOperationBuilder.newDelete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, contact.rawContactId)).build();
            batchOperation.operations.add(operationDeleteRawContact);
          } else {
            for (Map.Entry<String, PhoneBookContact.PhoneIds> entry : contact.phones.entrySet()) {
              PhoneBookContact.PhoneIds phone = entry.getValue();
              if (phone.foreignId == -1L) {
                addDeleteOperations(batchOperation, phone);
              }
            }
          }
        } else {
          // A contact with a single phone is removed as a whole raw contact.
          ContentProviderOperation operationDeleteRawContact = ContactOperationBuilder.newDelete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, contact.rawContactId)).build();
          batchOperation.operations.add(operationDeleteRawContact);
        }
        try {
          // The batch runs once per cleaned contact, so each contact's deletes are applied on
          // their own.
          batchOperation.execute();
        } catch (UnsupportedOperationException e) {
          Log.e("BuddyContactSyncProv", "", e);
        }

      }

      List<PhoneBookContact> nonJalvaTraContacts = new ArrayList<PhoneBookContact>();
      for (PhoneBookContact contact : all) {
        if (!contact.isPbxContact()) {
          nonJalvaTraContacts.add(contact);
        }
      }

      // With no non-pbx contacts nothing is uploaded, and the success flag stays unset.
      if (!nonJalvaTraContacts.isEmpty()) {
        IHttpAction task = new ContactUploadHttpAction("full", nonJalvaTraContacts);
        HttpActionResponse response = AppUtils.executeHttpAction(context, new IHttpAction[]{task});

        if(HttpActionResponse.Status.OK.equals(response.getStatus())) {
          pause(500);

          List<PhoneBookContact.PhoneDelta> result = null;
          // The upload response data is the request id used to poll for the deltas.
          String requestId = (String)response.getData();
          long wasted = 0;
          // At most 100 polls; each error 454 waits 5 s, so waiting is capped near 500 s. pause
          // keeps the interrupt status, so an interrupt ends the loop at the next check.
          for (int i = 0; i < 100 && !Thread.currentThread().isInterrupted(); ++i) {
            IHttpAction query = new ContactDeltaHttpAction(requestId);
            response = AppUtils.executeHttpAction(context, new IHttpAction[]{query});
            if(HttpActionResponse.Status.OK.equals(response.getStatus())) {
              result = (List<PhoneBookContact.PhoneDelta>)response.getData();
              break;
            } else if(response.getErrorCode() == 454) {
              pause(5000);
              wasted += 5000;
            } else {
              // any other status ends the polling
              break;
            }
          }
          String message = "got data after " + (wasted/1000) + " s";
          // A null result (polling stopped or ran out) skips all changes, but the upload still
          // counts as successful.
          if(result != null) {
            for(PhoneBookContact.PhoneDelta delta : result) {
              message = "add contact to buddies:"+delta;
            }

            BatchOperation batch = new BatchOperation(context, context.getContentResolver());
            for (PhoneBookContact.PhoneDelta delta : result) {
              // ordinal 0 adds the phone, ordinal 1 removes it
              switch(delta.getType().ordinal()) {
                case 0:
                  PhoneBookContact contact = hash.get(delta.contactId);
                  ContactOperationBuilder builder;
                  // The contact's existing raw contact is reused when it has one; otherwise a new
                  // raw contact for this account is started from the delta's login and number.
                  if(contact.rawContactId > -1L){
                    builder = new ContactOperationBuilder(contact.rawContactId, batch);
                  }
                  else {
                      builder = ContactOperationBuilder.forContact(account, delta.login, delta.number, true, batch);
                  }
                  
                  // The phone entry is looked up by the delta's number without a leading plus,
                  // which is added back when the rows are written.
                  PhoneBookContact.PhoneIds phoneIds = contact.phones.get(delta.number);
                  builder.addName(contact.getDisplayName());
                  builder.addPhone("+" + delta.number, phoneIds.getLookupKey(), phoneIds.phoneType, delta.login, false);
                  builder.addAppSpecificObjects(delta.login, phoneIds.getLookupKey(), "+" + delta.number, phoneIds.phoneType, phoneIds.getPhoneLabel());
                  builder.addCustomLabel(phoneIds.getLookupKey(), "+" + delta.number, phoneIds.phoneType, phoneIds.getPhoneLabel());
                  builder.setRawContactId(phoneIds.rawContactId);

                  break;
                case 1:
                  contact = hash.get(delta.contactId);
                  // pd counts this contact's phones that have one of our data rows (ourId above
                  // -1).
                  if(contact.rawContactId > -1) {
                    int pd = 0;
                    for (Map.Entry<String, PhoneBookContact.PhoneIds> entry : contact.phones.entrySet()) {
                      PhoneBookContact.PhoneIds phone = entry.getValue();
                      if (phone.ourId > -1L) {
                        ++pd;
                      }
                    }
                    // With more than one such phone, only the rows for this number are removed;
                    // with exactly one, the whole raw contact goes; with none, nothing is queued.
                    if(pd > 1){
                      PhoneBookContact.PhoneIds ph = contact.phones.get(delta.number);
                      if(ph != null){
                        addDeleteOperations(batch, ph);
                      }
                   }
                   else if(pd == 1){
                      ContentProviderOperation operationDeleteRawContact = ContactOperationBuilder.newDelete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, contact.rawContactId)).build();
                      batch.operations.add(operationDeleteRawContact);
                    }
                    else {
                      message = "Cannot found matched phone to:"+delta+" on contact:"+contact;
                    }

                  }
                  break;
              }
              // The batch is flushed once it holds more than 100 operations, so each applyBatch
              // stays near that size instead of holding every delta.
              if(batch.size()>100){
                batch.execute();
              }
            }
            // Runs the operations that remain after the last flush.
            batch.execute();
          }
        }
        else{
          isUpdateFinishedSuccessfully = false;
        }
      }
      else {
        isUpdateFinishedSuccessfully = false;
      }
      if(isUpdateFinishedSuccessfully) {
        // Writing "false" lets a later sync with uploading off report an empty list once.
        am.setUserData(account, emptyListFlag, "false");
      }
    }
    else{
      boolean isUpdateFinishedEmptyFirstReport = true;
      String emptyListFlagContent = am.getUserData(account, emptyListFlag);
      if(!TextUtils.isEmpty(emptyListFlagContent)){
        if(Boolean.valueOf(emptyListFlagContent)){
          am.setUserData(account, emptyListFlag, "");
        }
        else {
          // Reports an empty "full" list so the server drops the contacts uploaded earlier.
          IHttpAction task = new ContactUploadHttpAction("full", new ArrayList<PhoneBookContact>());
          HttpActionResponse response = AppUtils.executeHttpAction(context, new IHttpAction[]{task});

          if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
            pause(500);
          } else {
            isUpdateFinishedEmptyFirstReport = false;
          }
          // The flag becomes "true" only when that empty upload returned OK; on failure it stays
          // as it was and the next sync retries.
          if (isUpdateFinishedEmptyFirstReport){
            am.setUserData(account, emptyListFlag, "true");
          }
        }
      }
    }
  }

  /**
   * Always deletes the data row ourId, plus each of the five app-specific rows whose id is not -1;
   * the operations are only queued, and the caller runs the batch.
   */
  public final void addDeleteOperations(BatchOperation batch, PhoneBookContact.PhoneIds phone) {
    ContentProviderOperation operationDeletePhoneData = ContactOperationBuilder.newDelete(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, phone.ourId)).build();
    batch.operations.add(operationDeletePhoneData);

    if (phone.ourMimeTypedAudioId != -1L) {
      ContentProviderOperation operation = ContactOperationBuilder.newDelete(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, phone.ourMimeTypedAudioId)).build();
      batch.operations.add(operation);
    }
    if (phone.ourMimeTypedAudioOutId != -1L) {
      ContentProviderOperation operation = ContactOperationBuilder.newDelete(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, phone.ourMimeTypedAudioOutId)).build();
      batch.operations.add(operation);
    }
    if (phone.ourMimeTypedVideoId != -1L) {
      ContentProviderOperation operation = ContactOperationBuilder.newDelete(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, phone.ourMimeTypedVideoId)).build();
      batch.operations.add(operation);
    }
    if (phone.ourMimeTypedMessageId != -1L) {
      ContentProviderOperation operation = ContactOperationBuilder.newDelete(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, phone.ourMimeTypedMessageId)).build();
      batch.operations.add(operation);

    }
    if (phone.ourMimeTypedMessageOutId != -1L) {
      ContentProviderOperation operation = ContactOperationBuilder.newDelete(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, phone.ourMimeTypedMessageOutId)).build();
      batch.operations.add(operation);
    }
  }

  /**
   * An interrupt ends the sleep early, is logged, and the thread's interrupt status is restored.
   */
  public final void pause(long ms) {
    try {
      String message = "sleep start for:"+ms;
      Thread.sleep(ms);
    }
    catch (InterruptedException e) {
      Log.e("BuddyContactSyncProv", "sleep interrupted", e);
      Thread.currentThread().interrupt();
    }
  }
}
