/*
 * Shared base for the contact presenter. getInstance lazily creates one LegacyContactRepository
 * and keeps it in the static instance, and that first construction registers a ContentObserver on
 * the contacts provider. Any change under the Contacts URI runs clearCache and then
 * notifyListeners, so cached maps are dropped before registered Listener.Callback objects hear
 * about it. Edit and insert intents are plain provider-URI intents, while photo loading and
 * starring are left to subclasses.
 */
package app.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

import com.jalvatra.contacts.Contact;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import app.ui.VippieDatabase;
import app.util3.BitmapLoadCallbacks;
import app.features.Listener;
import common.util.log.Logger;
import unique.packagename.VippieApplication;

public abstract class ContactsPresenter implements Listener {
    /**
     * Set only by getInstance, after the constructor returns; the constructor reads it to decide
     * whether to hook up the resolver.
     */
    public static ContactsPresenter instance;

    public ContentResolver resolver;
    public CacheData cache = new CacheData();
    public CopyOnWriteArraySet<Listener.Callback> listeners = new CopyOnWriteArraySet<>();

    public ContactsPresenter() {
        // Only a construction made while instance is still null sets resolver, registers the
        // observer and resets the cache; any later construction leaves resolver and observer null.
        if (instance == null) {
            this.resolver = VippieApplication.getResolver();
            observer = new ContactsObserver(null);
            // notifyForDescendants is true, so edits to a single contact URI below CONTENT_URI
            // also fire onChange.
            this.resolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
            // Only read; this loads the VippieDatabase class
            SQLiteDatabase db = VippieDatabase.sharedDatabase;
            // Starts the cache unloaded, with an empty contacts array.
            clearCache();
        }
    }

    public static ContactsPresenter getInstance() {
        // Locking on the class keeps two first callers from both building a repository and
        // registering two observers.
        synchronized (ContactsPresenter.class) {
            if (instance == null) {
                instance = new LegacyContactRepository();
            }
        }
        return instance;
    }

    public Intent getEditIntent(Contact contact) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.id);
        return new Intent(Intent.ACTION_EDIT, contactUri);
    }

    public void refreshContact(Contact contact) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.id);
        Cursor c = resolver.query(contactUri, new String[]{ContactsContract.Contacts.LOOKUP_KEY}, null, null, null);
        if (c.moveToFirst()) {
            c.getString(0);
        }
        c.close();
        // Cache clearing and notification happen only when the contact has a default phone;
        // otherwise the call changes nothing.
        if (contact.getDefaultPhone() != null) {
            clearCache();
            notifyListeners();
        }
    }

    public Intent getInsertIntent() {
        return new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
    }

    /**
     * contacts becomes an empty array rather than null, so code iterating it sees zero entries,
     * while the three maps stay null until something reloads them.
     */
    public synchronized void clearCache() {
        cache.loaded = false;
        cache.contactsById = null;
        cache.contactsByLookupKey = null;
        cache.contacts = new Contact[0];
        cache.contactsByAddress = null;
    }

    public void notifyListeners() {
        // The copy-on-write set iterates over a snapshot, so a callback may add or remove
        // listeners during onEvent without breaking the loop.
        for (Callback cb : listeners) {
            cb.onEvent();
        }
    }

    public abstract Bitmap loadPhoto(Contact contact, BitmapLoadCallbacks.Callback<Contact> bitmapLoaderCallback);

    public abstract int setStarred(Contact contact, boolean starred);

    /**
     * Cached contacts in one array plus lookup maps keyed by id, address and lookup key; loaded
     * tells whether they are filled.
     */
    public static class CacheData {
        public boolean loaded;
        public Map<Long, Contact> contactsById;
        public Map<String, Contact> contactsByAddress;
        public Map<String, Contact> contactsByLookupKey;
        public Contact[] contacts;
    }

    public ContactsObserver observer;

    public class ContactsObserver extends ContentObserver {
        /**
         * With the null handler the presenter passes, onChange runs on whichever thread delivers
         * the notification rather than being posted to a looper.
         */
        public ContactsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Logger.ErrorLogger.debug("ContactsContentObserver.onChange()");
            // Clearing comes first so listeners that reload in onEvent query the provider again
            // instead of reading stale maps; the subclass notifyListeners also drops cached
            // photos.
            clearCache();
            notifyListeners();
        }
    }
}
