/*
 * Handles text commands that add or remove phone numbers in synced contacts and set a number's
 * blocked state. handleCommand acts only when the sync account holds a value under a sync-status
 * key. It splits the command into a lowercase subject and a JSON body, then parses phone deltas
 * from the body; for adds, it also applies blocked and unblocked numbers through setBlocked.
 * applyPhoneDeltas matches each delta to a contact phone by loose number comparison and queues
 * contact data operations on one BatchOperation. updateBlockedFlag rewrites the DATA3 label of the
 * default phone. Both end by executing their batch.
 */
package sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import app.core.contacts.auth.AccountHelper;
import app.contacts.operation.ContactOperationBuilder;
import contacts.sync.BatchOperation;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.contacts.sync.provider.PhoneBookContact;
import unique.packagename.contacts.sync.provider.PhoneBookContact.PhoneDelta;

public class SiplinkCommandHandler implements CommandHandler {

  /**
   * Writes only when the default phone's verified flag differs from the requested state: verified
   * while unblocking writes false, and unverified while blocking writes true. Matching states,
   * unknown contacts and contacts with no default phone are left alone.
   */
  public final void setBlocked(Context context, String number, boolean blockedState) {
    Contact contact = ((ContactsDao) StringUtil.provider).fetchContact(number, "", true);
    if (contact != null) {
      Phone phone = contact.getDefaultPhone();
      if (phone != null) {
        if ((phone.verified) && (!blockedState)) {
          updateBlockedFlag(context, contact, false);
        }
        if ((!phone.verified) && (blockedState)) {
          updateBlockedFlag(context, contact, true);
        }
      }
    }
  }

  public boolean isSiplinkCommand(String commandString) {
    // Only the prefixed form is claimed here, though handleCommand also parses an unprefixed
    // subject:body string.
    return commandString.startsWith("SIPLINK_COMMAND");
  }

  public void handleCommand(Context context, String loginNumber, String commandString) {
    String subject = null;
    String message = null;
    Account account = AccountHelper.getAccount(context);
    if (account != null) {
      AccountManager accountManager = AccountManager.get(context);
      // With no value stored under this key, subject and message stay null and the command is
      // ignored.
      String syncStatus = accountManager.getUserData(account, "com.netlive.pbx.CONTACTS_FINISHED_SYNC");
      if (!TextUtils.isEmpty(syncStatus)) {
        // Either "SIPLINK_COMMAND:<subject>:<json>" or "<subject>:<json>"
        if (commandString.startsWith("SIPLINK_COMMAND")) {
          // For "SIPLINK_COMMAND:Contacts Add:{...}", firstColon is 15 and secondColon follows the
          // subject, giving subject "contacts add" and message "{...}". Colons inside the JSON
          // stay in the message, because only the first two are used.
          int firstColon = commandString.indexOf(":");
          int secondColon = commandString.indexOf(":", firstColon + 1);
          // Without two colons, both values stay null and nothing happens.
          if ((firstColon > 0) && (secondColon > 0)) {
            subject = commandString.substring(firstColon + 1, secondColon).trim().toLowerCase();
            message = commandString.substring(secondColon + 1);
          }
        } else {
          int firstColon = commandString.indexOf(":");
          if (firstColon > 0) {
            // For example, " Contacts Del :{...}" yields subject "contacts del". A leading colon
            // at index 0 is rejected.
            subject = commandString.substring(0, firstColon).trim().toLowerCase();
            message = commandString.substring(firstColon + 1);
          }
        }
      }
      // Any other subject falls through the switch without effect.
      if ((!TextUtils.isEmpty(subject)) && (!TextUtils.isEmpty(message))) {
        switch (subject) {
          case "contacts add":
            try {
              JSONObject json = new JSONObject(message);
              List<PhoneDelta> mDeltas = PhoneBookContact.parsePhoneDeltas(PhoneBookContact.PhoneDelta.Type.ADD, new JSONObject(message));
              // Deltas are applied only when the body has a phones key. The blocked and unblocked
              // entries are handled independently, so one command can do all three.
              if ((!mDeltas.isEmpty()) && (json.has("phones"))) {
                applyPhoneDeltas(context, account, mDeltas);
              }
              if (json.has("blocked")) {
                setBlocked(context, json.getString("blocked"), true);
              }
              if (json.has("unblocked")) {
                setBlocked(context, json.getString("unblocked"), false);
              }
            } catch (JSONException e) {
              Log.e("SiplinkCommand", "", e);
            }
            break;
          case "contacts del":
            try {
              // Deletes need no phones key, and any parsed delta is applied.
              List<PhoneDelta> mDeltas = PhoneBookContact.parsePhoneDeltas(PhoneBookContact.PhoneDelta.Type.DEL, new JSONObject(message));
              if (!mDeltas.isEmpty()) {
                applyPhoneDeltas(context, account, mDeltas);
              }
            } catch (JSONException e) {
              Log.e("SiplinkCommand", "", e);
            }
            break;
        }
      }
    }
  }

  /**
   * Sets DATA3 of the default phone's data row to a fixed prefix, the phone label and a suffix
   * chosen by primary status and localInternal. A primary phone gets C when true and A when false.
   * A non-primary phone gets B when true and no suffix when false. values is cleared first, so
   * DATA3 is its only entry.
   */
  public final void updateBlockedFlag(Context context, Contact contact, boolean localInternal){
    BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
    ContactOperationBuilder ops = new ContactOperationBuilder(contact.photoId, batchOperation);
    Phone defPhone = contact.getDefaultPhone();
    ops.values.clear();
    if (contact.getDefaultPhone().isPrimary()) {
      if (localInternal) {
        ops.values.put(ContactsContract.Data.DATA3, "NetLive:" + defPhone.label + ":C");
      } else {
        ops.values.put(ContactsContract.Data.DATA3, "NetLive:" + defPhone.label + ":A");
      }
    } else if (localInternal) {
      ops.values.put(ContactsContract.Data.DATA3, "NetLive:" + defPhone.label + ":B");
    } else {
      ops.values.put(ContactsContract.Data.DATA3, "NetLive:" + defPhone.label);
    }
    long dataId = defPhone.getDataId();
    // A negative data id has no row to target, so the error is logged and the batch executes with
    // nothing queued for this phone.
    if (dataId >= 0L) {
      ops.addUpdate(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.buildUpon()
          .appendPath(String.valueOf(dataId)).build());
    } else {
      Log.e("ContactOperations", "Cannot found uri to update block phone for number:" + defPhone);
    }
    batchOperation.execute();
  }

  /**
   * Looks up each delta's contact by number, falling back to its contactId, and skips deltas that
   * match neither. Operations for all deltas share one batch that executes once at the end.
   */
  public final void applyPhoneDeltas(Context context, Account account, List<PhoneDelta> phoneDeltas) {
    BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
    for (PhoneDelta phoneDelta : phoneDeltas) {
      Contact contact = ((ContactsDao) StringUtil.provider).getContactByNumber(phoneDelta.number, true);
      if (contact == null) {
        contact = ((ContactsDao) StringUtil.provider).getContactById(Long.valueOf(phoneDelta.contactId));
      }
      if (contact != null) {
        switch (phoneDelta.type) {
          case ADD:
            for (Phone phone : contact.phones) {
              // Numbers match exactly, by containment either way, or with a leading trunk zero dropped
              boolean workAround = (phone.user.startsWith("0")) && (!phone.user.startsWith("00")) && (phoneDelta.number.contains(phone.user.replaceFirst("0", "")));
              // For example, phone.user "0612345" and delta number "31612345" fail the exact and
              // space-stripped tests. The work-around still matches, because "612345" is contained
              // in "31612345".
              if ((!phone.user.equals(phoneDelta.number)) && (!phoneDelta.number.contains(phone.user.replaceAll(" ", ""))) && (!workAround) && (!phone.user.replaceAll(" ", "").contains(phoneDelta.number))) {
                continue;
              }
              // Only the first matching external phone is processed. A matching non-external phone
              // is skipped and the loop moves on.
              if (phone.external) {
                ContactOperationBuilder ops;
                // A positive photoId is passed straight to the builder; otherwise forContact
                // builds one from the account, login and number.
                if (contact.photoId > 0L) {
                  ops = new ContactOperationBuilder(contact.photoId, batchOperation);
                } else {
                  ops = ContactOperationBuilder.forContact(
                      account,
                      phoneDelta.login,
                      phoneDelta.number,
                      true,
                      batchOperation);
                }
                ops.addName(contact.name);
                // The delta number is stored with a leading plus sign, so "31612345" becomes
                // "+31612345".
                ops.addPhone("+" + phoneDelta.number, phone.getUser(), phone.labelType, phoneDelta.login, false);
                ops.addAppSpecificObjects(phoneDelta.login, phone.getUser(), "+" + phoneDelta.number, phone.labelType, phone.customLabel);
                ops.addCustomLabel(phone.getUser(), "+" + phoneDelta.number, phone.labelType, phone.customLabel);
                for (Long linkedId : contact.linkedIds) {
                  ops.setRawContactId(linkedId.longValue());
                }
                break;
              }
            }
            break;
          case DEL:
            // The count of non-external phones decides between removing only this login's data
            // rows and removing the raw contact.
            int buddyPhonesCount = 0;
            for (Phone phone : contact.phones) {
              if (!phone.external) {
                buddyPhonesCount++;
              }
            }
            for (Phone phone : contact.phones) {
              boolean workAround = (phone.user.startsWith("0")) && (!phone.user.startsWith("00")) && (phoneDelta.number.contains(phone.user.replaceFirst("0", "")));
              if ((!phone.user.equals(phoneDelta.number)) && (!phoneDelta.number.contains(phone.user.replaceAll(" ", ""))) && (!workAround) && (!phone.user.replaceAll(" ", "").contains(phoneDelta.number))) {
                continue;
              }
              // With more than one such phone, only rows of the listed mimetypes for this contact
              // whose data_sync1 equals the delta login are deleted. With exactly one, a
              // RawContacts row is deleted, and with none, nothing is queued.
              if (buddyPhonesCount > 1) {
                // The account name and type query parameters limit the query to this sync
                // account's rows.
                Uri uri = ContactsContract.Data.CONTENT_URI
                    .buildUpon()
                    .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                    .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                    .build();
                Cursor c = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.Data._ID},
                    "data_sync1=? AND contact_id=? AND mimetype IN ('vnd.android.cursor.item/phone_v2','vnd.android.cursor.item/vnd.com.netlive.pbx.phone','vnd.android.cursor.item/vnd.com.netlive.pbx.phone.out','vnd.android.cursor.item/vnd.com.netlive.pbx.video','vnd.android.cursor.item/vnd.com.netlive.pbx.message.out','vnd.android.cursor.item/vnd.com.netlive.pbx.message')",
                    new String[]{phoneDelta.login, Long.toString(contact.id)}, null);
                if (c != null) {
                  while (c.moveToNext()) {
                    // Each matching row becomes one delete operation, appended straight to the
                    // batch's operation list.
                    ContentProviderOperation op = ContactOperationBuilder.newDelete(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, c.getInt(0))).build();
                    batchOperation.operations.add(op);
                  }
                  c.close();
                }
              } else if (buddyPhonesCount == 1) {
                //Delete all contact
                ContentProviderOperation op = ContactOperationBuilder.newDelete(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, contact.photoId)).build();
                batchOperation.operations.add(op);
              }
              // Only the first matching phone triggers deletion, whatever its external flag.
              break;
            }
            break;
        }
      }
    }
    // Runs once, even when no delta matched and nothing was queued.
    batchOperation.execute();
  }
}
