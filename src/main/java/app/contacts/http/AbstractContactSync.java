/*
 * Mirrors server-side contacts, each given as a ContactForSync, into raw contacts owned by one
 * account. getSourceIdMap lists that account's raw contacts whose source id a subclass claims
 * through isManagedSourceId, so a caller can tell new contacts from existing ones. pushContact
 * queues inserts for a new raw contact. updateContact compares the stored data rows with the
 * ContactForSync and queues updates, deletes and the inserts still missing. Both work through a
 * ContactOperationBuilder bound to the caller's BatchOperation, which the caller must run.
 */
package app.contacts.http;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.jalvatra.contacts.ContactForSync;
import com.jalvatra.contacts.Phone;

import app.contacts.operation.ContactOperationBuilder;
import contacts.sync.BatchOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractContactSync implements ContactSyncMarker {

  /**
   * Returns a Map of sourceid to raw contact id. The key is the sourceid of contact, which matches the
   * pattern of the managed sourceid.
   */
  public Map<String, Long> getSourceIdMap(Context context, Account account) {
    // If two rows share a source id, the later row's raw contact id overwrites the earlier one.
    Map<String, Long> sourceIdMap = new HashMap<String, Long>();
    // The account name and type query parameters limit the rows to raw contacts of this account.
    Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon()
        .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
        .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
        .build();
    Cursor cursor = context.getContentResolver().query(rawContactUri,
        new String[] {RawContacts._ID, RawContacts.SOURCE_ID}, null, null, null);
    try {
      while (cursor.moveToNext()) {
        String sourceid = cursor.getString(1);
        // Rows whose source id the subclass does not claim are left out, so the map holds managed
        // contacts only.
        if (isManagedSourceId(sourceid)) {
          sourceIdMap.put(sourceid, cursor.getLong(0));
        }
      }
    } finally {
      cursor.close();
    }
    return sourceIdMap;
  }

  /**
   * Determine whether the given sourceid indicates a contact managed by this
   * subclass of {@link AbstractContactSync}.
   */
  public abstract boolean isManagedSourceId(String sourceId);

  /**
   * Add a new raw contact to the device built from the given
   * {@link ContactForSync}.
   */
  public void pushContact(Account account, ContactForSync contactForSync, BatchOperation batchOperation) {
    final ContactOperationBuilder builder =
        ContactOperationBuilder.forContact(account, contactForSync.syncLogin,
            contactForSync.lastName, false, batchOperation);

    final String nickname = contactForSync.nickname;
    final String firstName = contactForSync.firstName;
    final String syncLogin = contactForSync.syncLogin;
    // The name row starts from empty values: nickname goes in as given name and firstName as
    // family name.
    builder.values.clear();
    if (!TextUtils.isEmpty(nickname)) {
      builder.values.put(StructuredName.GIVEN_NAME, nickname);
    }
    if (!TextUtils.isEmpty(firstName)) {
      builder.values.put(StructuredName.FAMILY_NAME, firstName);
    }
    // Fall back to the login when no name is known
    if (builder.values.size() == 0) {
      builder.values.put(StructuredName.FAMILY_NAME, syncLogin);
    }
    // Gives the row its name mime type before it is queued.
    if (builder.values.size() > 0) {
      builder.values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
      builder.addInsert();
    }

    // lastName is the value stored as the e-mail address.
    String email = contactForSync.lastName;
    if (!TextUtils.isEmpty(email)) {
      builder.values.clear();
      builder.values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
      builder.values.put(Email.DATA, email);
      builder.addInsert();
    }
    // Called whether or not an e-mail row was inserted above.
    builder.addEmail(contactForSync.syncLogin, email, email, 2, "");

    String jobTitle = contactForSync.jobTitle;
    String company = contactForSync.company;
    // A postal row is always inserted, with jobTitle as city and company as country, even when
    // both are null.
    builder.values.clear();
    builder.values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
    builder.values.put(StructuredPostal.CITY, jobTitle);
    builder.values.put(StructuredPostal.COUNTRY, company);
    builder.addInsert();

    // Each phone gets app-specific rows, and the last argument is true only for non-external
    // phones; only non-external phones also get a custom-label row.
    for(Phone phone : contactForSync.phones){
      builder.addAppSpecificObjects(phone.getNumber(), phone.getNumber(), phone.labelType, phone.label, !phone.external);
      if(!phone.external){
        builder.addCustomLabel(phone.getNumber(), phone.getNumber(), phone.labelType, phone.customLabel);
      }
    }

    // One membership row is queued per group id, so duplicate ids give duplicate rows.
    for(Integer buddyGroupId : contactForSync.groupIds){
      builder.addGroup(buddyGroupId);
    }
  }

  /**
   * Takes an existing contact and updates it with the details from the provided
   * {@link ContactForSync}.
   */
  public void updateContact(Context context, Account account,
      ContactForSync contactForSync, long rawContactId, BatchOperation batchOperation) {
    // Find the existing details for this contact
    final Uri uri = DataQuery.DATA_URI.buildUpon()
        .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
        .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
        .build();
    // Reads every data row of this raw contact; the column indexes used below follow
    // DataQuery.PROJECTION.
    final Cursor c = context.getContentResolver().query(uri, DataQuery.PROJECTION,
        Data.RAW_CONTACT_ID + "=?", new String[] { String.valueOf(rawContactId) }, null);

    final ContactOperationBuilder builder =
        new ContactOperationBuilder(rawContactId, batchOperation);

    // Keep track of the details known about this contact
    final List<Phone> phonesToAdd = new ArrayList<Phone>(contactForSync.phones);
    // These copies shrink as matching rows are found; whatever is left after the loop is added at
    // the end.
    final List<Integer> groupIdsToAdd = new ArrayList<Integer>(contactForSync.groupIds);

    try {
      while (c.moveToNext()) {
        final long id = c.getLong(0);
        final String mimeType = c.getString(1);
        final Uri dataUri = ContentUris.withAppendedId(Data.CONTENT_URI, id);

        if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
          // Columns 3 and 4 are DATA2 and DATA3, the stored given and family names, passed next to
          // the new nickname and firstName.
          builder.updateName(dataUri, c.getString(3),
              contactForSync.nickname, c.getString(4),
              contactForSync.firstName, contactForSync.syncLogin);

        } else if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
          final String email = c.getString(2);
          final String email_new = contactForSync.lastName;

          // Values are cleared so nothing from an earlier row is carried into this update.
          builder.values.clear();
          // TextUtils.equals treats two nulls as equal, so an update is queued only when the
          // address really changed; a new empty value still replaces an old one.
          if (!TextUtils.equals(email, email_new)) {
            // Update the e-mail when it has changed
            builder.values.put(Email.DATA, email_new);
            builder.addUpdate(dataUri);
          }

        } else if (mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
          // Columns 5 and 6 are DATA7 and DATA10, the stored city and country, which hold jobTitle
          // and company.
          final String oldJobTitle = c.getString(5);
          final String oldCompany = c.getString(6);

          final String jobTitle = contactForSync.jobTitle;
          final String company = contactForSync.company;

          builder.values.clear();
          if (!TextUtils.equals(oldJobTitle, jobTitle)) {
            builder.values.put(StructuredPostal.CITY, jobTitle);
          }
          if (!TextUtils.equals(oldCompany, company)) {
            builder.values.put(StructuredPostal.COUNTRY, company);
          }
          // Only changed columns are written; if neither changed, no update is queued.
          if(builder.values.size() > 0) {
            builder.addUpdate(dataUri);
          }
        } else if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
          final String phone = c.getString(2);
          boolean hasPhone = false;
          for(Phone phone1 : contactForSync.phones) {
            phone1.asSipUri();
            // Numbers match only as exact strings; the first matching server phone is removed from
            // phonesToAdd so it is not inserted again.
            if(phone.equals(phone1.getNumber())){
              phonesToAdd.remove(phone1);
              hasPhone = true;
              break;
            }
          }
          // A phone row equal to the sync login is kept even when the server list does not contain
          // it.
          if ((!hasPhone) && !phone.equals(contactForSync.syncLogin)) {
            // Delete this detail, since it no longer exists in the vs server
            builder.batchOperation.operations.add(ContactOperationBuilder.newDelete(dataUri).build());
          }
        }
        else if (mimeType.equals(GroupMembership.CONTENT_ITEM_TYPE)) {
          // Column 7 is the group source id, read as an int and compared with the server group
          // ids.
          final int buddyGroup = c.getInt(7);
          boolean hasGroup = false;
          for(Integer groupId : contactForSync.groupIds) {
            if(buddyGroup == groupId.intValue()){
              // groupId is an Integer, so this calls remove(Object) and drops the value, not the
              // element at that index.
              groupIdsToAdd.remove(groupId);
              hasGroup = true;
              break;
            }
          }
          if (!hasGroup) {
            // Delete this detail, since it no longer exists in the vs server
            builder.batchOperation.operations.add(ContactOperationBuilder.newDelete(dataUri).build());
          }
        }
      }
    } finally {
      // The cursor is closed before the leftover inserts are queued.
      c.close();
    }

    // Add any remaining phones
    for(Phone phone : phonesToAdd) {
      builder.addAppSpecificObjects(phone.getNumber(), phone.getNumber(), phone.labelType, phone.label, !phone.external);
      if(!phone.external){
        builder.addCustomLabel(phone.getNumber(), phone.getNumber(), phone.labelType, phone.customLabel);
      }
    }

    // Groups that matched no stored membership row get new rows here.
    for(Integer groupId : groupIdsToAdd) {
      builder.addGroup(groupId);
    }
  }

  /**
   * Constants for the query of data
   *
   */
  public static final class DataQuery {

    /**
     * updateContact reads these columns by position (0 id, 1 mime type, 2 DATA1, 3 DATA2, 4 DATA3,
     * 5 DATA7, 6 DATA10, 7 group source id), so reordering this array changes what each getString
     * or getInt returns.
     */
    public static final String[] PROJECTION = new String[] {
        Data._ID,
        Data.MIMETYPE,
        Data.DATA1,
        Data.DATA2,
        Data.DATA3,
        Data.DATA7,
        Data.DATA10,
        GroupMembership.GROUP_SOURCE_ID,
        Data.RAW_CONTACT_ID
    };

    public static final Uri DATA_URI = Data.CONTENT_URI;
  }
}
