/*
 * Downloads this account's groups and contacts from the server with ContactsDownloadHttpAction and
 * mirrors them into the Android contacts provider, then brings each contact's photo up to date. A
 * checksum kept in the account's user data under "contacts_hash" skips the whole run when the
 * server data has not changed. syncGroups first inserts, updates or deletes groups matched by
 * numeric id and commits them. It then matches contacts to raw contacts by syncLogin and source id
 * to push, update or delete them. syncContactsAndAvatars then compares each photo row's SYNC2
 * timestamp with the server's avatar timestamp, downloading photos one at a time and mirroring the
 * user's own avatar into the profile preferences.
 */
package app.contacts.http;

import app.util.AppUtils;
import app.contacts.StringUtil;
import app.contacts.groups.ContactGroup;
import app.contacts.groups.ContactGroupLoader;
import app.contacts.operation.ContactOperationBuilder;
import contacts.sync.BatchOperation;
import app.http.request.BytesHttpRequestTask;
import app.http.request.HttpRequestTask;
import app.profile.PreferencesProfile;
import app.profile.PreferencesProfileEditor;
import app.profile.ProfileEditor;
import app.profile.ProfileRepository;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.contacts.ContactForSync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unique.packagename.features.avatar.AvatarAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

public class PbxContactSyncAdapter extends AbstractContactSync {

    @Override
    public void syncContacts(Context context, Account account, Bundle extras, SyncResult syncResult) {
        // The action runs before anything is written, so any non-OK status or missing data counts
        // one IO exception and leaves the provider and the stored checksum untouched.
        HttpActionResponse response = AppUtils.executeHttpAction(context,
                new IHttpAction[]{new ContactsDownloadHttpAction(context)});

        if (!HttpActionResponse.Status.OK.equals(response.getStatus()) || response.getData() == null) {
            syncResult.stats.numIoExceptions++;
            return;
        }

        // On OK the data is a ContactsDownloadResult carrying the checksum, the group list and the
        // contact set used below.
        ContactsDownloadHttpAction.ContactsDownloadResult result = (ContactsDownloadHttpAction.
                ContactsDownloadResult) response.getData();

        AccountManager accountManager = AccountManager.get(context);
        String md5 = accountManager.getUserData(account, "contacts_hash");
        // An empty stored hash never matches, so the first run always syncs; an equal hash means
        // nothing changed on the server since the last full run.
        if (!StringUtil.isEmptyString(md5) && md5.equals(result.checksum)) {
            return;
        }

        // The field named contacts supplies the group list here, while contactSet supplies the
        // contacts.
        List<ContactGroup> contactGroups = result.contacts;
        Set<ContactForSync> contactForSyncs = result.contactSet;
        try {
            syncGroups(context, account, contactGroups, contactForSyncs);
            syncContactsAndAvatars(context, account, contactForSyncs);
            // The checksum is saved only after both steps finish, so a run that throws keeps the
            // old hash and the next sync retries everything.
            accountManager.setUserData(account, "contacts_hash", result.checksum);
        } catch (IllegalArgumentException e) {
            Log.w("DownloadPbxContactToN", "syncContacts failed", e);
            syncResult.stats.numIoExceptions++;
        }
    }

    public final void syncGroups(Context context, Account account, List<ContactGroup> contactGroups,
                                 Set<ContactForSync> contactForSyncs) {
        BatchOperation batch = new BatchOperation(context, context.getContentResolver());

        // The copy starts out holding every existing group, and each matched group is removed from
        // it, so whatever remains after the loop exists only locally and is deleted.
        List<ContactGroup> contactGroupsInAndroid = new ContactGroupLoader().load(context);
        List<ContactGroup> contactGroupsToDelete = new ArrayList<ContactGroup>(contactGroupsInAndroid);

        for (ContactGroup contactGroup : contactGroups) {
            ContactGroup androidContactGroup = null;
            // A linear scan per server group, matching on the numeric group id that an earlier
            // insert stored as SOURCE_ID.
            for (ContactGroup aContactGroup : contactGroupsInAndroid) {
                if (aContactGroup.id == contactGroup.id) {
                    androidContactGroup = aContactGroup;
                    break;
                }
            }
            if (androidContactGroup == null) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(ContactsContract.Groups.CONTENT_URI);
                builder.withValue(ContactsContract.Groups.ACCOUNT_NAME, account.name);
                builder.withValue(ContactsContract.Groups.ACCOUNT_TYPE, account.type);
                builder.withValue(ContactsContract.Groups.TITLE, contactGroup.title);
                // The id is stored as a decimal string, so group 42 becomes source id "42".
                builder.withValue(ContactsContract.Groups.SOURCE_ID, Integer.toString(contactGroup.id));
                // Notes pack both values with a semicolon, so an accountKey of k and an extraInfo
                // of e are stored as "k;e".
                builder.withValue(ContactsContract.Groups.NOTES, contactGroup.accountKey + ";" + contactGroup.extraInfo);
                ContentProviderOperation operation = builder.build();
                batch.operations.add(operation);
            } else {
                ContentValues contentValues = new ContentValues();
                // TextUtils.equals treats two nulls as equal, so a group with no title on either
                // side writes nothing.
                if (!TextUtils.equals(androidContactGroup.title, contactGroup.title)) {
                    contentValues.put(ContactsContract.Groups.TITLE, contactGroup.title);
                }
                if (androidContactGroup.accountKey != contactGroup.accountKey ||
                        androidContactGroup.extraInfo != contactGroup.extraInfo) {
                    contentValues.put(ContactsContract.Groups.NOTES, contactGroup.accountKey + ";" +
                            contactGroup.extraInfo);
                }
                // Only the columns that changed are sent, and a group with no differences queues
                // no operation at all.
                if (contentValues.size() > 0) {
                    ContentProviderOperation operation = ContentProviderOperation.
                            newUpdate(ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI,
                                    androidContactGroup.groupId)).withValues(contentValues).build();
                    batch.operations.add(operation);
                }
                contactGroupsToDelete.remove(androidContactGroup);
            }
        }
        for (ContactGroup contactGroupToDelete : contactGroupsToDelete) {
            // The CALLER_IS_SYNCADAPTER flag asks the provider to remove the group row outright
            // instead of only flagging it as deleted.
            ContentProviderOperation operation = ContentProviderOperation.newDelete(ContentUris.
                    withAppendedId(ContactsContract.Groups.CONTENT_URI.buildUpon().appendQueryParameter(
                            ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), contactGroupToDelete.groupId)).build();
            batch.operations.add(operation);
        }
        // Group changes are committed here, before any contact operation is queued on the same
        // batch.
        batch.execute();

        // The map is keyed by source id, which is compared with each contact's syncLogin, and
        // gives the raw contact id.
        Map<String, Long> sourceIdByRawContactIdMap = getSourceIdMap(context, account);
        // This is a view of the map's values, so removing an id from it also removes that entry
        // from the map; the ids left after the loop belong to contacts the server no longer sends.
        Collection<Long> rawContactsToDelete = sourceIdByRawContactIdMap.values();

        for (ContactForSync contact : contactForSyncs) {
            Long rawContactId = sourceIdByRawContactIdMap.get(contact.syncLogin);
            if (rawContactId == null) {
                pushContact(account, contact, batch);
            } else {
                updateContact(context, account, contact, rawContactId, batch);
                rawContactsToDelete.remove(rawContactId);
            }
            // The batch is flushed once it holds more than 300 operations, which caps how much is
            // queued before each apply.
            if (batch.size() > 300) {
                batch.execute();
            }
        }

        // These deletes are queued after every push and update, so they go out with the final
        // execute below.
        for (Long rawContactId : rawContactsToDelete) {
            ContentProviderOperation operation =
                    ContactOperationBuilder.
                            newDelete(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId)).build();
            batch.operations.add(operation);
        }

        batch.execute();
    }

    /**
     * Expects syncGroups to have run first, so raw contacts for the server contacts already exist.
     * The set passed in is changed: contacts that already have a photo row are removed from it.
     */
    public final void syncContactsAndAvatars(Context context, Account account, Set<ContactForSync> contacts) {
        Map<Long, ContactForSync> rawContactsToSync = new HashMap<Long, ContactForSync>();
        Map<String, ContactForSync> avatarsToSync = new HashMap<String, ContactForSync>();

        for (ContactForSync contact : contacts) {
            avatarsToSync.put(contact.syncLogin, contact);
        }

        // The query parameters restrict the result to raw contacts owned by this account.
        Uri androidContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type).build();

        // ** get mapping between sourceId and android raw contact id
        // (the raw contact id is kept in photoId for the avatar operations below)
        Cursor cursor = context.getContentResolver().query(androidContactUri,
                new String[]{
                        ContactsContract.RawContacts._ID,
                        ContactsContract.RawContacts.SOURCE_ID},
                null, null, null);

        try {
            while (cursor.moveToNext()) {
                long rawContactId = cursor.getLong(0);
                String sourceId = cursor.getString(1);
                // Raw contacts whose source id matches no server contact are skipped, and only
                // matched ones enter rawContactsToSync.
                ContactForSync contact = avatarsToSync.get(sourceId);
                if (contact != null) {
                    contact.photoId = rawContactId;
                    rawContactsToSync.put(rawContactId, contact);
                }
            }
        } finally {
            cursor.close();
        }

        // sync avatars
        BatchOperation batch = new BatchOperation(context, context.getContentResolver());
        HttpRequestTask httpRequestTask = new BytesHttpRequestTask(context);

        // One profile editor serves the whole run, and each change to the user's own avatar is
        // committed right away.
        ProfileEditor profileEditor = ((PreferencesProfile) ProfileRepository.getCurrentProfile()).edit();

        Uri uri = ContactsContract.Data.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type).build();
        // Reads every photo data row of this account's raw contacts; column 2 (SYNC2) holds the
        // avatar timestamp recorded the last time that photo was written.
        Cursor currentAvatarCursor = context.getContentResolver().query(uri,
                new String[]{
                        ContactsContract.CommonDataKinds.Photo._ID,
                        ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID,
                        ContactsContract.CommonDataKinds.Photo.SYNC2,
                        ContactsContract.CommonDataKinds.Photo.CONTACT_ID
                },
                ContactsContract.Data.MIMETYPE + " = 'vnd.android.cursor.item/photo'", null, null);
        try {
            while (currentAvatarCursor.moveToNext()) {

                long dataId = currentAvatarCursor.getLong(0);
                long rawContactId = currentAvatarCursor.getLong(1);
                long timestamp = currentAvatarCursor.getLong(2);
                int contactId = currentAvatarCursor.getInt(3);

                Uri updateUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId);

                ContactForSync avatarToSync = rawContactsToSync.get(rawContactId);
                // Photo rows of raw contacts that are not in the server set are left as they are.
                if (avatarToSync == null) {
                    continue;
                }

                // With an avatar on the server, equal timestamps keep the photo and different ones
                // trigger a download. Without one, different timestamps clear the photo, and equal
                // ones mean it was already cleared. For example, server timestamp 500 with SYNC2
                // 400 and avatarExists true downloads, while avatarExists false with SYNC2 500
                // does nothing.
                if (avatarToSync.avatarExists) {
                    if (avatarToSync.avatarTimestamp == timestamp) {
                        // ok
                    } else {
                        //download
                        String logMsg = "Download avatar for update:" + avatarToSync.syncLogin;

                        IHttpAction updatePhotoAction = AvatarAction.createAction(avatarToSync.syncLogin, context);
                        // The task's steps are called directly, so each download runs
                        // synchronously on the sync thread, one contact at a time.
                        httpRequestTask.onPreExecute();
                        HttpActionResponse response = httpRequestTask.doInBackground(new IHttpAction[]{updatePhotoAction});
                        // A failed download leaves the old photo and timestamp in place, so the
                        // next run sees the mismatch and tries again.
                        if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
                            byte[] photo = (byte[]) response.getData();
                            ContactOperationBuilder contactOperationBuilder =
                                    new ContactOperationBuilder(avatarToSync.photoId, batch);
                            contactOperationBuilder.updateAvatar(updateUri, photo, avatarToSync.syncLogin,
                                    avatarToSync.avatarTimestamp, contactId, rawContactId);

                            // update user photo and avatar stored in preferences
                            if (avatarToSync.syncLogin.equals(account.name)) {
                                Bitmap avatarAsBitmap = BitmapFactory.decodeByteArray(
                                        photo, 0, photo.length);
                                PreferencesProfileEditor profileEditor1 = (PreferencesProfileEditor)profileEditor;
                                profileEditor1.setAvatar(context, avatarAsBitmap);
                                profileEditor1.setAvatarTimestamp(avatarToSync.avatarTimestamp);
                                profileEditor1.editor.commit();
                            }
                        }
                    }
                } else if (avatarToSync.avatarTimestamp != timestamp) {
                    //remove
                    ContactOperationBuilder contactOperationBuilder =
                            new ContactOperationBuilder(avatarToSync.photoId, batch);
                    // A null photo with the server's timestamp clears the picture and records the
                    // new timestamp, so the same removal is not repeated next run.
                    contactOperationBuilder.updateAvatar(updateUri, null, avatarToSync.syncLogin,
                            avatarToSync.avatarTimestamp, contactId, rawContactId);

                    // update user photo and avatar stored in preferences
                    if (avatarToSync.syncLogin.equals(account.name)) {
                        PreferencesProfileEditor profileEditor1 = (PreferencesProfileEditor)profileEditor;
                        profileEditor1.setAvatar(context, (Bitmap)null);
                        profileEditor1.setAvatarTimestamp(avatarToSync.avatarTimestamp);
                        profileEditor1.editor.commit();
                    }
                }
                // Removing the contact here leaves in the set only the contacts that had no photo
                // row, which the loop below handles.
                contacts.remove(avatarToSync);

                // Photo bytes sit in the batch, so it is flushed once it holds more than 10
                // operations.
                if (batch.size() > 10) {
                    batch.execute();
                }
            }
        } finally {
            // Unlike the first cursor, this one is null-checked before closing.
            if (currentAvatarCursor != null) {
                currentAvatarCursor.close();
            }
        }

        // add avatar for contacts not having one before
        for (ContactForSync remainingContact : contacts) {
            if (remainingContact.avatarExists) {
                String logMsg = "Download avatar for insert:" + remainingContact.syncLogin;

                IHttpAction updatePhotoAction = AvatarAction.createAction(remainingContact.syncLogin, context);
                httpRequestTask.onPreExecute();
                HttpActionResponse response = httpRequestTask.doInBackground(new IHttpAction[]{updatePhotoAction});
                if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
                    byte[] photo = (byte[]) response.getData();
                    ContactOperationBuilder contactOperationBuilder = new ContactOperationBuilder(
                            remainingContact.photoId, batch);
                    contactOperationBuilder.updateAvatar(photo, remainingContact.syncLogin, remainingContact.avatarTimestamp);

                    // update user photo and avatar stored in preferences
                    if (remainingContact.syncLogin.equals(account.name)) {
                        Bitmap avatarAsBitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
                        PreferencesProfileEditor profileEditor1 = (PreferencesProfileEditor)profileEditor;
                        profileEditor1.setAvatar(context, avatarAsBitmap);
                        profileEditor1.setAvatarTimestamp(remainingContact.avatarTimestamp);
                        profileEditor1.editor.commit();
                    }
                }
            } else {
                ContactOperationBuilder contactOperationBuilder = new ContactOperationBuilder(
                        remainingContact.photoId, batch);
                // Queues an avatar operation with no photo but the server's timestamp.
                contactOperationBuilder.updateAvatar(null, remainingContact.syncLogin, remainingContact.avatarTimestamp);
            }
            if (batch.size() > 10) {
                batch.execute();
            }
        }
        // Flushes whatever fewer-than-threshold operations remain after both loops.
        batch.execute();
    }

    /**
     * Claims every source id without the "web__" prefix, the complement of WebContactSyncAdapter;
     * sourceId must not be null.
     */
    @Override
    public boolean isManagedSourceId(String sourceId) {
        return !sourceId.startsWith("web__");
    }

}
