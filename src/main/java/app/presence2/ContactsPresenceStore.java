/*
 * Keeps presence in the Android contacts provider. getPresence reads a status back by aggregated
 * contact id or by IM handle. savePresences writes StatusUpdates rows for users whose raw
 * contact's SYNC1 equals their user id, then checks each user's avatar timestamp against the SYNC2
 * of that user's photo row in the sync account. Stale photo rows and raw contacts with no photo
 * row go to downloadAvatars, which fetches each image over HTTP and writes it through batched
 * contact operations. convertStatusMode and the switch in savePresences convert between provider
 * modes and the app's status numbers, so the two must be changed together.
 */
package app.presence2;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.jalvatra.contacts.ContactForSync;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.profile.PreferencesProfile;
import app.profile.PreferencesProfileEditor;
import app.profile.ProfileEditor;
import app.profile.ProfileRepository;
import app.http.request.HttpRequestTask;
import app.http.request.BytesHttpRequestTask;
import app.sip.PresenceInfo;

import unique.packagename.features.avatar.AvatarAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

import app.core.contacts.auth.AccountHelper;
import app.contacts.operation.ContactOperationBuilder;
import contacts.sync.BatchOperation;

public class ContactsPresenceStore implements PresenceStore {

    /**
     * Written into every status row as the custom protocol name, paired with PROTOCOL -1, the
     * provider's custom-protocol value.
     */
    public final String customProtocol;

    /**
     * Used for every provider query, for the HTTP task and for the batch operations, including
     * from BulkInsertThread.
     */
    public final Context context;

    public ContactsPresenceStore(final Context context) {
        this.context = context;
        customProtocol = "NetLive";
    }

    /**
     * A positive id reads the aggregated contact row. Any other id searches the status table by IM
     * handle, which is how savePresences calls it with -1. When no row matches, the one shared
     * UNKNOWN instance is returned.
     */
    @Override
    public PresenceInfo getPresence(final String userId, final long id) {
        if (id > 0) {
            final Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            final Cursor cursor = context.getContentResolver().query(contactUri, new String[]{
                    ContactsContract.Contacts.CONTACT_PRESENCE,
                    ContactsContract.Contacts.CONTACT_STATUS,
                    ContactsContract.Contacts.CONTACT_STATUS_TIMESTAMP,
            }, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // Columns are read by their position in the projection: mode, text, timestamp.
                    // The mode goes through convertStatusMode, so a stored AWAY comes back as 4.
                    return new PresenceInfo(SipUri.parse(userId), convertStatusMode(cursor.getInt(0)),
                            cursor.getString(1), 0, cursor.getLong(2));
                } else {
                    return UnknownPresence.UNKNOWN;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            // get by im_handle
            final Cursor cursor = context.getContentResolver().query(ContactsContract.StatusUpdates.CONTENT_URI, new String[]{
                    ContactsContract.StatusUpdates.PRESENCE,
                    ContactsContract.StatusUpdates.STATUS,
                    ContactsContract.StatusUpdates.STATUS_TIMESTAMP,
            }, ContactsContract.StatusUpdates.IM_HANDLE + " = ?", new String[] { userId }, null);
            try {
                // Only the first matching status row is used if several rows share this handle.
                if (cursor != null && cursor.moveToFirst()) {
                    return new PresenceInfo(SipUri.parse(userId), convertStatusMode(cursor.getInt(0)),
                            cursor.getString(1), 0, cursor.getLong(2));
                } else {
                    return UnknownPresence.UNKNOWN;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Inner class, so it reads the enclosing store's context. Running the bulk insert here means
     * savePresences returns before the provider has the rows.
     */
    public class BulkInsertThread extends Thread {
        public final ContentValues[] values;

        public BulkInsertThread(ContentValues[] values) {
            this.values = values;
        }

        @Override
        public void run() {
            int rows = context.getContentResolver().bulkInsert(ContactsContract.StatusUpdates.CONTENT_URI, values);
            new StringBuilder().append("batchUpdatePresence rows count:").append(rows).toString();
        }
    }

    @Override
    public void savePresences(Map<String, ? extends PresenceInfo> presenceInfos) {

        final ArrayList<ContentValues> values = new ArrayList<>();

        for (Map.Entry<String, ? extends PresenceInfo> entry : presenceInfos.entrySet()) {
            final String userId = entry.getKey();
            final PresenceInfo presenceInfo = entry.getValue();

            final ContentValues contentValues = new ContentValues();

            // A user gets a status row only if a raw contact's SYNC1 equals the key. Otherwise
            // contentValues stays empty and is dropped by the size check below. Only the first
            // matching raw contact is read.
            final Cursor cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{
                    ContactsContract.RawContacts.SYNC1
            }, ContactsContract.RawContacts.SYNC1 + " = ?", new String[]{userId}, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    contentValues.put(ContactsContract.StatusUpdates.IM_HANDLE, cursor.getString(0));
                    contentValues.put(ContactsContract.StatusUpdates.PROTOCOL, -1);
                    // The IM account is the sync account's name, looked up again for each user.
                    contentValues.put(ContactsContract.StatusUpdates.IM_ACCOUNT, AccountHelper.getAccount(context).name);
                    contentValues.put(ContactsContract.StatusUpdates.CUSTOM_PROTOCOL, customProtocol);

                    // maps the presence status to a StatusUpdates mode
                    int mode = 0;
                    // Status 0 leaves PRESENCE unset. Statuses 2, 5 and 4 map to AVAILABLE,
                    // DO_NOT_DISTURB and AWAY. Any other nonzero value keeps mode 0, the
                    // provider's OFFLINE, which convertStatusMode reads back as 3.
                    if (presenceInfo.presenceStatus != 0) {
                        switch (presenceInfo.presenceStatus) {
                            case 2:
                                mode = ContactsContract.StatusUpdates.AVAILABLE;
                                break;
                            case 5:
                                mode = ContactsContract.StatusUpdates.DO_NOT_DISTURB;
                                break;
                            case 4:
                                mode = ContactsContract.StatusUpdates.AWAY;
                                break;
                        }
                        contentValues.put(ContactsContract.StatusUpdates.PRESENCE, mode);
                    }
                    // A null text leaves STATUS unset unless the timestamp branch below fills it.
                    if (presenceInfo.presenceText != null) {
                        contentValues.put(ContactsContract.StatusUpdates.STATUS, presenceInfo.presenceText);
                    }
                    if (presenceInfo.lastChange > 0) {
                        contentValues.put(ContactsContract.StatusUpdates.STATUS_TIMESTAMP, presenceInfo.lastChange);

                        // With a new timestamp but no text, the stored status is rewritten with
                        // its trailing space toggled. The text then differs from the current value
                        // but reads the same once trimmed. "Busy" becomes "Busy ", and a later
                        // call turns "Busy " back into "Busy". With no stored text, " " is
                        // written.
                        if (presenceInfo.presenceText == null) {
                            String status = getPresence(userId, -1).presenceText;
                            if (status == null) {
                                contentValues.put(ContactsContract.StatusUpdates.STATUS, " ");
                            } else {
                                if (status.equals(status.trim())) {
                                    contentValues.put(ContactsContract.StatusUpdates.STATUS, status + " ");
                                } else { //it has whitespace at the start or tail.
                                    contentValues.put(ContactsContract.StatusUpdates.STATUS, status.trim());
                                }
                            }
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Users without a matching raw contact contribute nothing to the bulk insert.
            if (contentValues.size() > 0) {
                values.add(contentValues);
            }
        }

        final ContentValues[] quickUpdateValues = values.toArray(new ContentValues[values.size()]);
        // The insert runs only when sync is enabled and at least one user matched a raw contact.
        // The avatar pass below runs either way.
        if (AccountHelper.isSyncEnabled(context) && quickUpdateValues.length > 0) {
            new BulkInsertThread(quickUpdateValues).start();
        }

        //invalidating avatars
        final Account account = AccountHelper.getAccount(context);
        // The account_name and account_type parameters limit the Data query to rows of the sync
        // account.
        final Uri.Builder dataBuilder = ContactsContract.Data.CONTENT_URI.buildUpon();
        dataBuilder.appendQueryParameter("account_name", account.name).appendQueryParameter("account_type", account.type);
        final Uri dataQueryUri = dataBuilder.build();
        final ArrayList<ContactForSync> toUpdate = new ArrayList<>();

        // Finds photo rows whose SYNC1 is one of the map's keys. The keys are quote-escaped before
        // being spliced into the IN list.
        Cursor avatarsCursor = context.getContentResolver().query(dataQueryUri, new String[]{
                        ContactsContract.Data.SYNC1, //USER_ID
                        ContactsContract.Data.SYNC2, //AVATAR_LAST_UPDATED
                        ContactsContract.Data.CONTACT_ID, //ID in Contacts
                        ContactsContract.Data.RAW_CONTACT_ID, //ID in RawContacts (backward reference),
                        ContactsContract.Data._ID //ID in Data
                }, ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'" +
                        " AND " + ContactsContract.Data.SYNC1 + " in ('" + TextUtils.join("','", escapeQuotes(presenceInfos.keySet())) + "')", null, null);
        if (avatarsCursor != null) {
            while (avatarsCursor.moveToNext()) {
                final String user = avatarsCursor.getString(0);
                final PresenceInfo presence = presenceInfos.get(user);
                if (presence != null) {
                    // An update is queued only when the stored SYNC2 timestamp is older. For
                    // example, stored 100 and incoming 150 queues an update, while 150 against 150
                    // does not.
                    if (avatarsCursor.getLong(1) < presence.avatarLastChange) {
                        final ContactForSync contactForSync = new ContactForSync();
                        contactForSync.syncLogin = user;
                        contactForSync.contactId = avatarsCursor.getLong(2);
                        contactForSync.avatarTimestamp = presence.avatarLastChange;
                        contactForSync.rawContactId = avatarsCursor.getLong(3);
                        contactForSync.dataUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, avatarsCursor.getInt(4)).toString();
                        contactForSync.photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, avatarsCursor.getInt(4)).toString();
                        toUpdate.add(contactForSync);
                    }
                    // Every user with a photo row is removed from the caller's map, whether
                    // updated or not. The raw-contact pass below therefore sees only users without
                    // one, and the caller's map is changed by this call.
                    presenceInfos.remove(user);
                }
            }
            avatarsCursor.close();
        }
        final Uri.Builder rawBuilder = ContactsContract.RawContacts.CONTENT_URI.buildUpon();
        rawBuilder.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name).appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type);
        final Uri rawQueryUri = rawBuilder.build();
        final ArrayList<ContactForSync> newContacts = new ArrayList<>();

        final List<String> ids = new ArrayList<>();

        // Only users reporting a positive avatar timestamp are looked up, so a user with timestamp
        // 0 and no photo row gets no photo row created.
        for (Map.Entry<String, ? extends PresenceInfo> entry : presenceInfos.entrySet()) {
            if (entry.getValue().avatarLastChange > 0) {
                ids.add(entry.getKey());
            }
        }

        Cursor rawContactsCursor = context.getContentResolver().query(rawQueryUri, new String[]{
                ContactsContract.RawContacts._ID, ContactsContract.RawContacts.SYNC1
        }, ContactsContract.RawContacts.SYNC1 + " in ('" + TextUtils.join("','", escapeQuotes(ids)) + "')", null, null);
        if (rawContactsCursor != null) {
            while (rawContactsCursor.moveToNext()) {
                final String user = rawContactsCursor.getString(1);
                final PresenceInfo presence = presenceInfos.get(user);
                // Each matching raw contact becomes a new-photo entry with only its raw contact
                // id, because there is no photo row to address.
                if (presence != null) {
                    final ContactForSync contactForSync = new ContactForSync();
                    contactForSync.syncLogin = user;
                    contactForSync.avatarTimestamp = presence.avatarLastChange;
                    contactForSync.rawContactId = rawContactsCursor.getLong(0);
                    newContacts.add(contactForSync);
                }
            }
            rawContactsCursor.close();
        }
        // New contacts are handled before stale ones. Each call blocks while its downloads run.
        if (!newContacts.isEmpty()) {
            downloadAvatars(account, newContacts, true);
        }
        if (!toUpdate.isEmpty()) {
            downloadAvatars(account, toUpdate, false);
        }
    }

    // doubles single quotes so the values can be placed in a quoted SQL list
    private static List<String> escapeQuotes(Iterable<String> values) {
        // For example, O'Brien becomes O''Brien, which SQL reads inside quotes as one apostrophe.
        // Null entries stay null.
        final List<String> escaped = new ArrayList<>();
        for (String value : values) {
            escaped.add(value == null ? null : value.replace("'", "''"));
        }
        return escaped;
    }

    /**
     * The task's onPreExecute and doInBackground are called directly, so each download runs on the
     * calling thread, one after another. The current profile must be a PreferencesProfile because
     * it is cast before the loop. A contact whose response is not OK gets no write.
     */
    public final void downloadAvatars(final Account account, final List<ContactForSync> contacts, final boolean isNew) {
        final HttpRequestTask bytesTask = new BytesHttpRequestTask(context);
        final BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
        final ProfileEditor profileEditor = ((PreferencesProfile) ProfileRepository.getCurrentProfile()).edit();
        for (ContactForSync contact : contacts) {
            new StringBuilder("Download photo for sync:").append(contact.syncLogin).toString();
            final IHttpAction[] actions = {AvatarAction.createAction(contact.syncLogin, context)};
            bytesTask.onPreExecute();
            final HttpActionResponse baResponse = bytesTask.doInBackground(actions);
            // isNew picks the updateAvatar overload. New entries carry only the raw contact id,
            // while existing ones address their photo row by dataUri together with the contact and
            // raw contact ids.
            final ContactOperationBuilder builder = new ContactOperationBuilder(contact.rawContactId, batchOperation);
            if (HttpActionResponse.Status.OK.equals(baResponse.getStatus())) {
                byte[] bytes = (byte[]) baResponse.getData();
                // Three bytes or fewer count as no avatar. The photo is then cleared but still
                // stamped with the new timestamp, so the same change is not fetched again.
                if (bytes != null && bytes.length > 3) {
                    // check if it's a new contact
                    if (isNew) {
                        builder.updateAvatar(bytes, contact.syncLogin, contact.avatarTimestamp);
                    } else {
                        builder.updateAvatar(Uri.parse(contact.dataUri), bytes, contact.syncLogin, contact.avatarTimestamp, contact.contactId, contact.rawContactId);
                    }
                    // When the login equals the account name, the decoded image and its timestamp
                    // also go into the profile preferences, committed synchronously.
                    if (contact.syncLogin.equals(account.name)) {
                        Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        final PreferencesProfileEditor preferencesProfileEditor = (PreferencesProfileEditor) profileEditor;
                        preferencesProfileEditor.setAvatar(context, b);
                        preferencesProfileEditor.setAvatarTimestamp(contact.avatarTimestamp);
                        preferencesProfileEditor.editor.commit();
                    }
                } else { //no avatar
                    if (isNew) {
                        builder.updateAvatar(null, contact.syncLogin, contact.avatarTimestamp);
                    } else {
                        builder.updateAvatar(Uri.parse(contact.dataUri), null, contact.syncLogin, contact.avatarTimestamp, contact.contactId, contact.rawContactId);
                    }
                     if (contact.syncLogin.equals(account.name)) {
                         final PreferencesProfileEditor preferencesProfileEditor = (PreferencesProfileEditor) profileEditor;
                         preferencesProfileEditor.setAvatar(context, (Bitmap) null);
                         preferencesProfileEditor.setAvatarTimestamp(contact.avatarTimestamp);
                         preferencesProfileEditor.editor.commit();
                     }
                }
            }
            // Pending operations are flushed once more than four are queued, so batches stay
            // small. The execute after the loop writes whatever remains.
            if (batchOperation.size() > 4) {
                batchOperation.execute();
            }
        }
        batchOperation.execute();
    }

    // maps a StatusUpdates mode to the presence status
    public final int convertStatusMode(int m) {
        // OFFLINE, INVISIBLE, IDLE and any unmatched mode give 3, the same status UnknownPresence
        // uses.
        switch (m) {
            case ContactsContract.StatusUpdates.DO_NOT_DISTURB:
                return 5;
            case ContactsContract.StatusUpdates.AVAILABLE:
                return 2;
            case ContactsContract.StatusUpdates.AWAY:
                return 4;
            case ContactsContract.StatusUpdates.OFFLINE:
            default:
                return 3;
        }
    }
}
