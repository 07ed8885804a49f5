/*
 * Looks up Android contacts by phone number, lookup key, contact id or event and turns provider
 * rows into Contact objects with their Phone entries. Two depths exist: fetchContact reads a
 * single PhoneLookup or account-filtered Phone query, while loadContact reads the contact row and
 * then the phone, photo and custom video data rows of its raw contacts; queryContactByPhone finds
 * ids and delegates to loadContact. Results, null misses included, are written into the five maps
 * of ContactCache. A ContactsChangeObserver sets a static deadline ten seconds after a contacts
 * change, and refreshIfExpired clears the cache once that deadline has passed.
 */
package app.contacts;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.DisplayPhoto;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipFormattedUri;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.core.contacts.auth.AccountHelper;
import app.util.StringBuilders;
import unique.packagename.events.data.EventData;

public class ContactsDao implements ContactRepositoryRef {

    /**
     * Data row kinds that loadContact reads: phones, photos, and the custom video kind whose
     * data10 column supplies the contact's login.
     */
    public static final String[] mimeTypes = {
        CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
        CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
        "vnd.android.cursor.item/vnd.com.netlive.pbx.video"
    };
    /**
     * Resolves to mimetype in ('<phone>','<photo>','<video>') AND contact_id =?, so the single
     * selection argument is the contact id as text.
     */
    public static final String contactSelection = StringBuilders.create("mimetype in ('").append(TextUtils.join("','", mimeTypes))
        .append("') AND ").append(ContactsContract.Data.CONTACT_ID)
        .append(" =?").toString();
    /**
     * loadContact reads these columns by index: 0 data id, 1 raw contact id, 2 mime type, 3
     * account type, 4 number, 5 phone type, 6 label, 7 data10 login, 8 data11, 9 data14 photo file
     * id.
     */
    public static final String[] rawContactProjection = {
        ContactsContract.RawContacts.Entity.DATA_ID,
        "_id",
        ContactsContract.RawContacts.Entity.MIMETYPE,
        RawContacts.ACCOUNT_TYPE,
        CommonDataKinds.Phone.NUMBER,
        CommonDataKinds.Phone.TYPE,
        CommonDataKinds.Phone.LABEL,
        "data10",
        "data11",
        "data14"
    };

    public Context context;
    public ContentResolver resolver;
    /**
     * Map values may be null, which records a number or key that matched no contact.
     */
    public ContactCache cache = new ContactCache();
    /**
     * Held only by clearCache, so the five maps are emptied as one step; single puts rely on the
     * maps' own synchronisation.
     */
    public Object lock = new Object();
    public ContactsDao.ContactsChangeObserver observer;

    // Time after which the cache gets cleared, 0 when there is no pending change
    public static long lastChangeTime = 0L;

    public ContactsDao(Context context) {
        this.context = context;
        resolver = this.context.getContentResolver();
        // With a null Handler, onChange is delivered on a binder thread rather than through a
        // looper.
        observer = new ContactsChangeObserver(null);
        try {
            resolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
        } catch (SecurityException e) {
            Log.e("ContactsDAO", "", e);
        }
        clearCache();
    }

    /**
     * Ignores displayName and passes fullAccess straight through as ownAccountOnly.
     */
    public static Contact lookupContactOf(ContactsDao dao, String number, String displayName, boolean fullAccess) {
        return dao.queryContactByPhone(number, fullAccess);
    }

    /**
     * Finds matching contact ids with a light query and builds the result through getContactById,
     * so each hit costs a full loadContact. With ownAccountOnly the Phone table is filtered to the
     * app account and matched on the sync columns; otherwise PhoneLookup matches the number.
     */
    public final Contact queryContactByPhone(String number, boolean ownAccountOnly) {
        Cursor query = null;
        if (ownAccountOnly) {
            Account account = AccountHelper.getAccount(context);
            Uri uri = CommonDataKinds.Phone.CONTENT_URI.buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
                .build();
            // The same number is tried against both data_sync2 and data_sync1.
            String[] selectionArgs = {number, number};
            query = resolver.query(uri,
                new String[] {
                    CommonDataKinds.Phone.CONTACT_ID,
                    Contacts.LOOKUP_KEY },
                "data_sync2=? OR data_sync1=?",
                selectionArgs, null);
        } else {
            // A null or empty number skips the query, so the method returns null.
            if (number != null && !TextUtils.isEmpty(number)) {
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                query = resolver.query(uri, new String[] { ContactsContract.PhoneLookup._ID,
                        ContactsContract.PhoneLookup.LOOKUP_KEY }, null, null, null);
            }
        }
        Contact ret = null;
        if (query != null) {
            // Each row with a positive id loads a full contact and replaces the previous one, so
            // the last matching row decides the result.
            while (query.moveToNext()) {
                if (query.getLong(0) > 0) {
                    ret = getContactById(query.getLong(0));
                }
            }
            query.close();
        }
        return ret;
    }

    /**
     * Caches the result under the phone even when it is null; a hit is also keyed by sortKey,
     * which holds the lookup key read from column 1, and by id. The name argument is not used.
     */
    public final Contact cacheContact(String phone, String name, boolean ownAccountOnly) {
        Contact contact = queryContactByPhone(phone, ownAccountOnly);
        cache.contactsByPhone.put(phone, contact);
        if (contact != null) {
            cache.contactsByLookupKey.put(contact.sortKey, contact);
            cache.contactsById.put(contact.id, contact);
        }
        return contact;
    }

    /**
     * Builds a Contact from one query without reading raw contact data rows; returns null for an
     * empty number or when no row matches.
     */
    public Contact fetchContact(String number, String displayName, boolean ownAccountOnly) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        Cursor query = null;
        if (ownAccountOnly) {
            Account account = AccountHelper.getAccount(context);
            Uri uri = CommonDataKinds.Phone.CONTENT_URI.buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
                .build();
            // With a display name the query matches data_sync2 to the name and data_sync1 to the
            // number; without one both columns are tried against the number.
            String[] selectionArgs =
                TextUtils.isEmpty(displayName) ? new String[] { number, number } : new String[] { displayName,
                    number };
            query = resolver.query(uri,
                new String[] {
                    CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.Contacts.LOOKUP_KEY,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.STARRED,
                    ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                    CommonDataKinds.Phone.LABEL,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.Contacts.PHOTO_URI,
                    CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID},
                "data_sync2=? OR data_sync1=?",
                selectionArgs, null);
        } else {
            // PhoneLookup rows carry no RAW_CONTACT_ID or phone _ID column, which matters for the
            // label branch below.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            query = resolver.query(uri,
                new String[] { ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.LOOKUP_KEY,
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.Contacts.STARRED,
                    ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                    ContactsContract.PhoneLookup.LABEL,
                    ContactsContract.PhoneLookup.TYPE,
                    ContactsContract.PhoneLookup.NUMBER,
                    ContactsContract.Contacts.PHOTO_URI},
                    null, null, null);
        }
        Contact ret = null;
        if (query != null) {
            while (query.moveToNext()) {
                long contactId = query.getLong(0);
                // Identity fields are rewritten on the first row, on a change of contact id, or
                // when the row's number equals the requested one, while phones from every row go
                // into the same Contact. Example: rows (id 5, "123") then (id 7, "555") for number
                // "555" end with id 7 holding both phones.
                if (ret == null || ret.id != contactId || number.equals(query.getString(7))) {
                    if (ret == null) {
                        ret = new Contact();
                    }
                    ret.id = contactId;
                    ret.sortKey = query.getString(1);
                    ret.name = query.getString(2);
                    ret.starred = query.getInt(3) == 1;
                    ret.setStatusMessage(query.getString(4)); // photo thumb uri
                    ret.organization = query.getString(8); // photo uri
                }
                String phoneNumber = query.getString(7);
                int labelType = query.getInt(6);
                String labelText = query.getString(5);

                // Labels starting with the prefix that buildPhone parses get flag and data id
                // handling; others become plain phones with the label as the fourth argument and
                // true as the fifth.
                if (!TextUtils.isEmpty(labelText) && labelText.startsWith("NetLive")) {
                    int photoIdx = query.getColumnIndex(CommonDataKinds.Phone.RAW_CONTACT_ID);
                    // In the PhoneLookup branch these columns are absent, getColumnIndex returns
                    // -1, photoId keeps its value and dataId stays -1.
                    if (photoIdx > 0) {
                        ret.photoId = query.getLong(photoIdx);
                    }
                    int dataIdx = query.getColumnIndex(CommonDataKinds.Phone._ID);
                    long dataId = -1L;
                    if (dataIdx > 0) {
                        dataId = query.getLong(dataIdx);
                    }
                    ret.addPhone(buildPhone(phoneNumber, labelText, labelType, dataId));
                } else {
                    labelText = query.getString(5);
                    ret.addPhone(new Phone(phoneNumber, null, labelType, labelText, true));
                }
            }
            query.close();
        }
        return ret;
    }

    /**
     * Parses a label of the form prefix:label:flags. Example: "prefix:Work:C" splits into three
     * parts, C sets both primary and verified, and the shown label becomes "Work"; "prefix:Home"
     * has two parts, so both flags stay false with label "Home"; a bare prefix keeps the whole
     * label.
     */
    public final Phone buildPhone(String number, String label, int type, long dataId) {
        boolean labelIsPrimary = false;
        boolean labelIsVerified = false;
        String labelText = label;
        String primaryInfoText = null;

        // Label format is prefix:label:flags, flag A or C marks primary, B or C verified
        if (label != null && label.startsWith("NetLive")) {
            String[] parts = label.split(":");
            labelIsPrimary = parts.length == 3 && (parts[2].equals("A") || parts[2].equals("C"));
            labelIsVerified = parts.length == 3 && (parts[2].equals("B") || parts[2].equals("C"));
            if (parts.length >= 2) {
                labelText = parts[1];
            }
            // The fixed info text is set only for custom-type phones; other types get null.
            if (type == CommonDataKinds.Phone.TYPE_CUSTOM) {
                primaryInfoText = "NetLive";
            }
        }
        // false as the last argument, where the plain-phone paths in fetchContact and loadContact
        // pass true.
        Phone phone = new Phone(number, labelText, type, primaryInfoText, false);
        phone.dataId = dataId;
        phone.primary = labelIsPrimary;
        phone.verified = labelIsVerified;
        return phone;
    }

    /**
     * Reads the contact row by id when lookupKey is empty, otherwise by lookup key, then walks its
     * data rows of the three mimeTypes. Returns null when the first query finds no row.
     */
    public final Contact loadContact(long id, String lookupKey) {
        Cursor query;
        if (TextUtils.isEmpty(lookupKey)) {
            query =
                resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.LOOKUP_KEY,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.STARRED,
                    ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                    ContactsContract.Contacts.PHOTO_URI },
                    StringBuilders.concat("_id = ", id), null, null);
        } else {
            query =
                resolver.query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey),
                        new String[] { ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.LOOKUP_KEY,
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.Contacts.STARRED,
                            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                            ContactsContract.Contacts.PHOTO_URI },
                            null, null, null);
        }
        Contact contact = null;
        if (query != null) {
            if (query.moveToNext()) {
                contact = new Contact();
                // The cursor's id replaces the argument, so the lookup-key path, called with -1,
                // runs the data query with the real contact id.
                id = query.getLong(0);
                contact.id = id;
                contact.sortKey = query.getString(1);
                contact.name = query.getString(2);
                contact.starred = query.getInt(3) == 1;
                contact.setStatusMessage(query.getString(4)); // photo thumb
                contact.organization = query.getString(5);    // photo uri
            }
            query.close();
        }
        if (contact == null) {
            return null;
        }
        // Loading the data rows of the contact's raw contacts
        Account account = AccountHelper.getAccount(context);
        // RawContactsEntity yields one row per data item of each raw contact; contactSelection
        // limits them to the three mime types and this contact.
        query = resolver.query(RawContactsEntity.CONTENT_URI, rawContactProjection,
                    contactSelection, new String[] { Long.toString(id) }, null);
        if (query != null) {
            while (query.moveToNext()) {
                String mimeType = query.getString(2);
                if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    String number = query.getString(4);
                    int type = query.getInt(5);
                    String label = query.getString(6);
                    // A phone row from the app account's raw contact sets photoId to that raw
                    // contact id; rows from other accounts add their raw contact id to linkedIds,
                    // once per phone row.
                    if (account.type.equals(query.getString(3))) {
                        contact.photoId = query.getLong(1);
                    } else {
                        long linkedId = query.getLong(1);
                        contact.linkedIds.add(linkedId);
                    }
                    // Same label split as in fetchContact, but here the data id comes from column
                    // 0.
                    if (!TextUtils.isEmpty(label) && label.startsWith("NetLive")) {
                        contact.addPhone(buildPhone(number, label, type, query.getLong(0)));
                    } else {
                        contact.addPhone(new Phone(number, null, type, label, true));
                    }
                } else if (CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // Only the app account's photo row counts: the status message becomes the raw
                    // contact URI and organization the display photo URI built from data14.
                    if (account.type.equals(query.getString(3))) {
                        Uri photoThumbUri =
                            ContentUris.withAppendedId(RawContacts.CONTENT_URI,
                                    query.getLong(1));
                        contact.setStatusMessage(photoThumbUri.toString()); // raw contact uri
                        Uri photoUri = ContentUris.withAppendedId(DisplayPhoto.CONTENT_URI,
                                    query.getLong(9));
                        contact.organization = photoUri.toString();
                    }
                } else if ("vnd.android.cursor.item/vnd.com.netlive.pbx.video".equals(mimeType)) {
                    // The login comes from data10 and only from the app account's raw contact.
                    if (account.type.equals(query.getString(3))) {
                        long profileId = query.getLong(8);
                        contact.setLogin(query.getString(7));
                    }
                }
            }
            query.close();
        }
        return contact;
    }

    /**
     * Clears the cache once the observer's deadline has passed and resets it to 0, so the next
     * clear waits for a new change. Example: a change at T sets T+10000; a call at T+5000 keeps
     * the cache, one at T+10001 clears it.
     */
    public final void refreshIfExpired() {
        if (lastChangeTime != 0L && StringBuilders.now() > lastChangeTime) {
            clearCache();
            lastChangeTime = 0L;
        }
    }

    /**
     * ownAccountOnly picks the full path (queryContactByPhone, cached by phone, lookup key and id)
     * or the light path (fetchContact with the name, cached by number).
     */
    public Contact getContact(String number, String displayName, boolean ownAccountOnly) {
        Contact contact = null;
        if (TextUtils.isEmpty(number)) return null;
        if (ownAccountOnly) {
            contact = queryContactByPhone(number, ownAccountOnly);
            cache.contactsByPhone.put(number, contact);
            if (contact != null) {
                cache.contactsByLookupKey.put(contact.sortKey, contact);
                cache.contactsById.put(contact.id, contact);
            }
        } else {
            contact = fetchContact(number, displayName, ownAccountOnly);
            cache.contactsByNumber.put(number, contact);
        }
        return contact;
    }

    public final void clearCache() {
        synchronized (lock) {
            cache.contactsById.clear();
            cache.contactsByPhone.clear();
            cache.contactsByNumber.clear();
            cache.contactsByThread.clear();
            cache.contactsByLookupKey.clear();
        }
    }

    @Override
    public Contact getContactById(Long id) {
        refreshIfExpired();
        Contact contact = null;
        contact = loadContact(id, null);
        cache.contactsById.put(id, contact);
        return contact;
    }

    @Override
    public Contact getContactByLookupKey(String key) {
        refreshIfExpired();
        // loadContact reads by key when it is non-empty and takes the id from the cursor, so -1 is
        // not queried; an empty key would query _id = -1.
        Contact contact = loadContact(-1L, key);
        cache.contactsByLookupKey.put(key, contact);
        return contact;
    }

    @Override
    public Contact getContactForUri(SipFormattedUri uri) {
        // Always the light path: the URI's user part is the number, and only non-external URIs are
        // limited to the app account.
        return fetchContact(uri.getUser(), uri.displayName, !uri.external);
    }

    @Override
    public Contact getContactForEvent(EventData event, boolean loadFull) {
        Contact contact = null;
        refreshIfExpired();
        if (loadFull) {
            if (event.isGroupChat()) {
                if (!TextUtils.isEmpty(event.gcFrom)) {
                    contact = queryContactByPhone(event.gcFrom, true);
                    cache.contactsByThread.put(event.gcFrom, contact);
                }
            } else {
                if (event.thread != null) {
                    String key = event.thread.data.get("th_data1");
                    if (TextUtils.isEmpty(key)) {
                        String number = event.number;
                        event.getDisplayName();
                        contact = queryContactByPhone(number, !event.paid);
                    } else {
                        contact = getContactByLookupKey(key);
                    }
                } else {
                    String number = event.number;
                    event.getDisplayName();
                    contact = queryContactByPhone(number, !event.paid);
                }
                // The full path caches under the display name, the light path under the number.
                cache.contactsByThread.put(event.getDisplayName(), contact);
            }
        } else {
            if (event.isGroupChat()) {
                if (!TextUtils.isEmpty(event.gcFrom)) {
                    contact = fetchContact(event.gcFrom, null, true);
                    cache.contactsByThread.put(event.gcFrom, contact);
                }
            } else {
                if (event.thread != null) {
                    String key = event.thread.data.get("th_data1");
                    if (TextUtils.isEmpty(key)) {
                        contact = fetchContact(event.number, event.getDisplayName(), !event.paid);
                    } else {
                        contact = getContactByLookupKey(key);
                    }
                } else {
                    contact = fetchContact(event.number, event.getDisplayName(), !event.paid);
                }
                cache.contactsByThread.put(event.number, contact);
            }
        }
        return contact;
    }

    @Override
    public Contact getContactByNumber(String number, boolean loadFull) {
        refreshIfExpired();
        if (TextUtils.isEmpty(number)) return null;

        if (loadFull) {
            return cacheContact(number, null, false);
        } else {
            Contact contact = fetchContact(number, null, false);
            cache.contactsByNumber.put(number, contact);
            return contact;
        }
    }

    @Override
    public Contact getContactByNameOrNumber(String phone, String name, boolean loadFull) {
        if (TextUtils.isEmpty(phone)) return null;

        if (loadFull) {
            return cacheContact(phone, name, true);
        } else {
            Contact contact = fetchContact(phone, name, true);
            cache.contactsByNumber.put(phone, contact);
            return contact;
        }
    }

    @Override
    public void loadContactAsync(EventData event, boolean linkedOnly, ContactCallback callback) {
        if (event.isGroupChat() && TextUtils.isEmpty(event.gcFrom)) {
            callback.onContactReady(null);
        } else {
            refreshIfExpired();
            new EventContactLoadTask(linkedOnly, callback).execute(event);
        }
    }

    /**
     * Runs getContactForEvent off the main thread for one event; syncMode is the loadFull flag.
     */
    public class EventContactLoadTask extends AsyncTask<EventData, Void, Contact> {

        public final boolean syncMode;
        public final ContactCallback callback;

        public EventContactLoadTask(boolean syncMode, ContactCallback callback) {
            this.syncMode = syncMode;
            this.callback = callback;
        }

        @Override
        public Contact doInBackground(EventData... params) {
            return getContactForEvent(params[0], syncMode);
        }

        @Override
        public void onPostExecute(Contact result) {
            callback.onContactReady(result);
        }

    }

    /**
     * Resolves a number in the background: syncMode true takes the full path through
     * lookupContactOf and caches by phone, id and lookup key, false takes fetchContact and caches
     * by number.
     */
    public class StringContactLoadTask extends AsyncTask<String, Void, Contact> {

        public final boolean syncMode;
        public final ContactCallback callback;
        public boolean ownAccountOnly = false;

        public StringContactLoadTask(boolean syncMode, ContactCallback callback, boolean ownAccountOnly) {
            this.syncMode = syncMode;
            this.callback = callback;
            this.ownAccountOnly = ownAccountOnly;
        }

        @Override
        public Contact doInBackground(String... params) {
            String phone = params[0];
            Contact contact = null;
            if (syncMode) {
                contact = lookupContactOf(ContactsDao.this, phone, null, ownAccountOnly);
                cache.contactsByPhone.put(phone, contact);
                if (contact != null) {
                    cache.contactsById.put(contact.id, contact);
                    cache.contactsByLookupKey.put(contact.sortKey, contact);
                }
            } else {
                contact = fetchContact(phone, null, ownAccountOnly);
                cache.contactsByNumber.put(phone, contact);
            }
            return contact;
        }

        @Override
        public void onPostExecute(Contact result) {
            callback.onContactReady(result);
        }

    }

    /**
     * Five synchronized maps keyed by contact id, phone for full lookups, number for light
     * lookups, thread key for events, and lookup key; clearCache empties them together.
     */
    public static class ContactCache {
        public Map<Long, Contact> contactsById = Collections.synchronizedMap(new HashMap<Long, Contact>());
        public Map<String, Contact> contactsByPhone = Collections.synchronizedMap(new HashMap<String, Contact>());
        public Map<String, Contact> contactsByNumber = Collections.synchronizedMap(new HashMap<String, Contact>());
        public Map<String, Contact> contactsByThread = Collections.synchronizedMap(new HashMap<String, Contact>());
        public Map<String, Contact> contactsByLookupKey = Collections.synchronizedMap(new HashMap<String, Contact>());
    }

    /**
     * Records a pending cache clear instead of clearing at once; refreshIfExpired acts on it.
     */
    public static class ContactsChangeObserver extends ContentObserver {
        public ContactsChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Invalidate the cache 10 seconds after a contacts change
            if (uri.toString().startsWith("content://com.android.contacts")) {
                // Example: a change at 1,000,000 ms sets the deadline to 1,010,000 ms, so a burst
                // of changes keeps pushing the clear back. URIs outside the contacts authority
                // leave it unchanged.
                ContactsDao.lastChangeTime = new Date().getTime() + 10000L;
            }
        }
    }

}
