/*
 * Concrete contact presenter behind getInstance. Contact photos go through a BitmapLoader whose
 * only decoder reads the provider photo for the contact id. loadPhoto answers from the loader's
 * cache when it can; otherwise it queues a background LoadTask and returns the placeholder. Every
 * notifyListeners call, including the one from the provider observer, empties that photo cache
 * first. setStarred writes the starred column of the contact's provider row, and the phone
 * decoders resolve a Phone to a contact by number before reading its photo.
 */
package app.contacts;

import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.Executors;

import app.util3.BitmapLoadCallbacks;
import app.util3.BitmapLoader;
import common.util.log.Logger;
import unique.packagename.VippieApplication;

@Deprecated
public class LegacyContactRepository extends ContactsPresenter {

    /**
     * Cache and loader for contact photos, keyed by Contact; its executor, placeholder and
     * LoadTask are what loadPhoto uses.
     */
    public final BitmapLoader<Contact> photoCache;

    public LegacyContactRepository() {

        Logger.ErrorLogger.info("NewContactsRepository instance");

        photoCache = new BitmapLoader<Contact>(
                new BitmapLoader.BitmapDecoder[]{new ContactPhotoLoader()}
        );

        // Phone photo decoders, map and executor are created but not used
        BitmapLoader.BitmapDecoder[] phoneDecoders = {new EmptyPhotoLoader(), new PhonePhotoLoader()};
        new HashMap<>();
        Executors.newSingleThreadExecutor();
    }

    @Override
    public Bitmap loadPhoto(Contact contact, BitmapLoadCallbacks.Callback<Contact> callback) {
        if (contact == null) return null;
        // A null contact or id -1 returns null without touching the cache, so callers can tell it
        // apart from a pending load, which returns the placeholder.
        if (contact.id == -1) return null;

        BitmapLoader.CacheEntry cached = photoCache.getCachedEntry(contact);
        if (cached != null) {
            return cached.getBitmap();
        }
        // Not cached yet: load in the background and return the default bitmap for now
        BitmapLoader.LoadTask task = photoCache.new LoadTask(contact, callback);
        // If the executor refuses the task, the error is only logged and the placeholder is still
        // returned.
        try {
            photoCache.executor.submit(task);
        } catch (Exception e) {
            Logger.ErrorLogger.error(e);
        }
        // Until the load finishes, callers see the placeholder. The real photo arrives only through
        // the callback or on a later call once it is cached.
        return photoCache.placeholder;
    }

    @Override
    public void notifyListeners() {
        // Photos are dropped before listeners run, so a listener calling loadPhoto after a contact
        // change queues a fresh decode instead of getting the old bitmap.
        photoCache.clearCache();
        super.notifyListeners();
    }

    /**
     * Decodes the contact's provider photo; this two-argument openContactPhotoInputStream returns
     * the thumbnail-size photo when one is stored.
     */
    public static class ContactPhotoLoader implements BitmapLoader.BitmapDecoder {

        @Override
        public boolean canCache() {
            return true;
        }

        @Override
        public Bitmap decode(Object item) {
            Contact contact = (Contact) item;
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.id);
            InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(VippieApplication.getResolver(), uri);
            // A null stream means the contact has no photo, and null is returned; decodeStream can
            // also return null for data it cannot read.
            if (is != null) {
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    return bitmap;
                } finally {
                    // The stream is closed whether or not decoding succeeds; a failure to close is
                    // logged, not thrown.
                    try {
                        is.close();
                    } catch (IOException e) {
                        Logger.ErrorLogger.error(e);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Always yields no bitmap and marks its result as not cacheable; the cast still requires a
     * Phone item, otherwise ClassCastException is thrown.
     */
    public static class EmptyPhotoLoader implements BitmapLoader.BitmapDecoder {
        @Override
        public boolean canCache() {
            return false;
        }

        @Override
        public Bitmap decode(Object item) {
            Phone contact = (Phone) item;
            return null;
        }
    }

    public static class PhonePhotoLoader implements BitmapLoader.BitmapDecoder {
        @Override
        public boolean canCache() {
            return true;
        }

        @Override
        public Bitmap decode(Object item) {
            Phone contact = (Phone) item;
            contact.asSipUri();
            String number = contact.getNumber();
            // The number is resolved through the ContactsDao behind StringUtil.provider with
            // loadFull false; a number matching no contact gives null.
            Contact contact2 = ((ContactsDao) StringUtil.provider).getContactByNumber(number, false);
            if (contact2 != null) {
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact2.id);
                InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(VippieApplication.getResolver(), uri);
                if (is != null) {
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    return bitmap;
                }
            }
            return null;
        }
    }

    @Override
    public int setStarred(Contact contact, boolean starred) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Contactables.STARRED, starred ? 1 : 0);
        return resolver.update(
                ContactsContract.Contacts.CONTENT_URI,
                values,
                "" + ContactsContract.Contacts._ID + "=?",
                new String[]{"" + contact.id});
    }
}
