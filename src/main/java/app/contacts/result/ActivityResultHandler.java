package app.contacts.result;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.jalvatra.contacts.Contact;

import app.contacts.ContactsDao;
import app.contacts.ContactsPresenter;
import app.contacts.StringUtil;
import unique.packagename.events.data.EventData;
import unique.packagename.features.search.FoundUser;

/**
 * Starts the system contact screens (insert a new contact, add to an existing one, edit) for a
 * found user or an event's number, and handles their results: an OK result drops the contact
 * caches, and a contact created for the host screen's number becomes the host's contact.
 */
public class ActivityResultHandler {

    public static final int REQUEST_INSERT = 11;
    public static final int REQUEST_EDIT = 12;
    public static final int REQUEST_INSERT_OR_EDIT = 13;

    public Fragment parent;
    public FoundUser foundUser;
    public EventData event;

    public static class Builder {
        public final ActivityResultHandler handler = new ActivityResultHandler();
    }

    /** For list hosts: only results are handled. */
    public static class DefaultBuilder extends Builder {
    }

    /** "Add new": the system insert screen. */
    public static class IncomingTrackerBuilder extends Builder {
    }

    /** "Add to existing": the system insert-or-edit picker. */
    public static class OutgoingTrackerBuilder extends Builder {
    }

    public static class EditTrackerBuilder extends Builder {
        public final Contact contact;

        public EditTrackerBuilder(Contact contact) {
            this.contact = contact;
        }
    }

    public void setFoundUser(FoundUser foundUser) {
        this.foundUser = foundUser;
    }

    public void setEvent(EventData event) {
        this.event = event;
    }

    public void setParent(Fragment parent) {
        this.parent = parent;
    }

    /** Opens the system screen that creates a new contact with the number and name. */
    public void attachIncoming(Fragment fragment) {
        parent = fragment;
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        putContactData(intent);
        start(intent, REQUEST_INSERT);
    }

    /** Opens the system picker that adds the number to an existing contact (or a new one). */
    public void attachOutgoing(Fragment fragment) {
        parent = fragment;
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        putContactData(intent);
        start(intent, REQUEST_INSERT_OR_EDIT);
    }

    public Intent createEditIntent(Contact contact) {
        return ContactsPresenter.getInstance().getEditIntent(contact);
    }

    public final void putContactData(Intent intent) {
        String number = null;
        String name = null;
        if (foundUser != null) {
            number = foundUser.phoneNumber;
            name = (foundUser.firstName + " " + foundUser.lastName).trim();
            if (TextUtils.isEmpty(name)) {
                name = foundUser.userName;
            }
            if (!TextUtils.isEmpty(foundUser.email)) {
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, foundUser.email);
            }
        } else if (event != null) {
            number = event.number;
            name = event.displayName;
        }
        // A found user without a phone number has "+" only.
        if (!TextUtils.isEmpty(number) && !"+".equals(number)) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        }
        if (!TextUtils.isEmpty(name) && !TextUtils.equals(name, number)) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        }
    }

    public final void start(Intent intent, int requestCode) {
        try {
            parent.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e("ActivityResultHandler", "no contacts app for " + intent, e);
        }
    }

    /**
     * An OK result drops the contact caches. When the system screen returns the new contact's
     * uri, the host activity is pointed at that contact (EXTRA_CONTACT_ID), so its reload shows it.
     */
    public void handleActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (StringUtil.provider instanceof ContactsDao) {
            ((ContactsDao) StringUtil.provider).clearCache();
        }
        ContactsPresenter.getInstance().clearCache();
        if (requestCode == REQUEST_EDIT || data == null || data.getData() == null
                || fragment.getActivity() == null) {
            return;
        }
        long contactId = findContactId(fragment, data.getData());
        if (contactId >= 0) {
            Intent hostIntent = fragment.getActivity().getIntent();
            hostIntent.removeExtra("EXTRA_LOOKUP_KEY");
            hostIntent.putExtra("EXTRA_CONTACT_ID", contactId);
        }
    }

    /** A contact uri answers its _id, a raw contact uri its contact_id; -1 when neither. */
    public final long findContactId(Fragment fragment, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = fragment.getActivity().getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
                if (column < 0) {
                    column = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                }
                if (column >= 0) {
                    return cursor.getLong(column);
                }
            }
        } catch (RuntimeException e) {
            Log.e("ActivityResultHandler", "cannot read " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }
}
