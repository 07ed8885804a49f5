package app.contacts.operation;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.netlive.pbx.R;
import com.jalvatra.contacts.Phone;

import java.util.HashSet;
import java.util.Set;

import contacts.sync.BatchOperation;

/**
 * Queues the data rows of one raw contact of the app account into a BatchOperation.
 *
 * App rows (the phone, phone.out, video, message and message.out mimetypes) hold: DATA1 the number
 * as written in the phone book, DATA2 the dialable number, DATA3 the text the phone book shows,
 * DATA4 the phone type, DATA5 the label, DATA10 and SYNC1 the login. The app's phone rows carry
 * the label "NetLive:&lt;login&gt;[:A|B|C]" (A primary, B blocked, C both), which ContactsDao
 * parses.
 */
public class ContactOperationBuilder {

    public static final String MIMETYPE_PHONE = "vnd.android.cursor.item/vnd.com.netlive.pbx.phone";
    public static final String MIMETYPE_PHONE_OUT = "vnd.android.cursor.item/vnd.com.netlive.pbx.phone.out";
    public static final String MIMETYPE_VIDEO = "vnd.android.cursor.item/vnd.com.netlive.pbx.video";
    public static final String MIMETYPE_MESSAGE = "vnd.android.cursor.item/vnd.com.netlive.pbx.message";
    public static final String MIMETYPE_MESSAGE_OUT = "vnd.android.cursor.item/vnd.com.netlive.pbx.message.out";
    public static final String LABEL_PREFIX = "NetLive";

    /**
     * Columns of an app row opened from the phone book: contact id, login, dialable number,
     * phone-book number, type, label.
     */
    public static final String[] PROJECTION = {
        Data.CONTACT_ID, Data.SYNC1, Data.DATA2, Data.DATA1, Data.DATA4, Data.DATA5
    };

    public final ContentValues values = new ContentValues();
    public final BatchOperation batchOperation;
    public long rawContactId;
    /** Index of the raw contact insert in the batch, or -1 for an existing raw contact. */
    public int backReference = -1;
    public boolean isSyncOperation;
    public String login;
    public final Set<String> phonesAdded = new HashSet<String>();
    public final Set<String> emailsAdded = new HashSet<String>();

    public ContactOperationBuilder(long rawContactId, BatchOperation batchOperation) {
        this.rawContactId = rawContactId;
        this.batchOperation = batchOperation;
        this.isSyncOperation = true;
    }

    /**
     * Queues a new raw contact of the account (source id and SYNC1 = the login, SYNC2 = extra) and
     * returns a builder whose rows refer to it.
     */
    public static ContactOperationBuilder forContact(Account account, String syncLogin, String extra,
            boolean isSyncOperation, BatchOperation batchOperation) {
        ContactOperationBuilder builder = new ContactOperationBuilder(-1, batchOperation);
        builder.isSyncOperation = isSyncOperation;
        builder.login = syncLogin;
        builder.backReference = batchOperation.size();
        builder.values.put(RawContacts.ACCOUNT_NAME, account.name);
        builder.values.put(RawContacts.ACCOUNT_TYPE, account.type);
        builder.values.put(RawContacts.SOURCE_ID, syncLogin);
        builder.values.put(RawContacts.SYNC1, syncLogin);
        builder.values.put(RawContacts.SYNC2, extra);
        batchOperation.operations.add(ContentProviderOperation
                .newInsert(asSyncAdapter(RawContacts.CONTENT_URI, isSyncOperation))
                .withValues(builder.values).build());
        builder.values.clear();
        return builder;
    }

    /** A delete made as the sync adapter, so the provider removes the row instead of flagging it. */
    public static ContentProviderOperation.Builder newDelete(Uri uri) {
        return ContentProviderOperation.newDelete(asSyncAdapter(uri, true));
    }

    public static Uri asSyncAdapter(Uri uri, boolean isSyncOperation) {
        if (!isSyncOperation) {
            return uri;
        }
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    /** Inserts the current values as a data row of this raw contact. */
    public void addInsert() {
        if (Email.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))) {
            emailsAdded.add(values.getAsString(Email.DATA));
        }
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(asSyncAdapter(Data.CONTENT_URI, isSyncOperation)).withValues(values);
        if (backReference >= 0) {
            builder.withValueBackReference(Data.RAW_CONTACT_ID, backReference);
        } else {
            builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
        }
        batchOperation.operations.add(builder.build());
    }

    /** Updates the row at uri with the current values. */
    public void addUpdate(Uri uri) {
        batchOperation.operations.add(ContentProviderOperation
                .newUpdate(asSyncAdapter(uri, isSyncOperation)).withValues(values).build());
    }

    public void addName(String displayName) {
        if (TextUtils.isEmpty(displayName)) {
            return;
        }
        values.clear();
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, displayName);
        addInsert();
    }

    /**
     * Writes the changed name parts; with both new parts empty the family name falls back to the
     * login, as when the contact was pushed.
     */
    public void updateName(Uri uri, String oldGivenName, String givenName, String oldFamilyName,
            String familyName, String login) {
        values.clear();
        if (TextUtils.isEmpty(givenName) && TextUtils.isEmpty(familyName)) {
            familyName = login;
        }
        if (!TextUtils.equals(oldGivenName, givenName)) {
            values.put(StructuredName.GIVEN_NAME, givenName);
        }
        if (!TextUtils.equals(oldFamilyName, familyName)) {
            values.put(StructuredName.FAMILY_NAME, familyName);
        }
        if (values.size() > 0) {
            addUpdate(uri);
        }
    }

    /** An e-mail row tagged with the login; skipped when empty or already queued by this builder. */
    public void addEmail(String login, String email, String displayEmail, int type, String label) {
        if (TextUtils.isEmpty(email) || emailsAdded.contains(email)) {
            return;
        }
        values.clear();
        values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        values.put(Email.DATA, email);
        values.put(Email.TYPE, type);
        values.put(Email.LABEL, label);
        values.put(Data.SYNC1, login);
        addInsert();
    }

    /** The app's phone row: "NetLive:&lt;login&gt;" custom label, ":A" when primary. */
    public void addPhone(String number, String phoneBookNumber, int type, String login, boolean primary) {
        this.login = login;
        phonesAdded.add(number);
        values.clear();
        values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
        values.put(ContactsContract.CommonDataKinds.Phone.LABEL, LABEL_PREFIX + ":" + login + (primary ? ":A" : ""));
        values.put(Data.SYNC1, login);
        addInsert();
    }

    /**
     * The app's phone row for a number that addPhone has not written: labelled with the login the
     * builder knows, else with the label given, else with the number.
     */
    public void addCustomLabel(String phoneBookNumber, String number, int type, String label) {
        if (phonesAdded.contains(number)) {
            return;
        }
        String owner = !TextUtils.isEmpty(login) ? login : !TextUtils.isEmpty(label) ? label : number;
        phonesAdded.add(number);
        values.clear();
        values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
        values.put(ContactsContract.CommonDataKinds.Phone.LABEL, LABEL_PREFIX + ":" + owner);
        values.put(Data.SYNC1, owner);
        addInsert();
    }

    /**
     * App rows of a user found by number: free call, video and message. The login is kept for the
     * builder's later rows.
     */
    public void addAppSpecificObjects(String login, String phoneBookNumber, String number, int type, String label) {
        this.login = login;
        addAppRows(login, phoneBookNumber, number, type, label, true);
    }

    /**
     * App rows of a directory phone. An enabled phone (reachable in the app) gets free call, video
     * and message rows; any other phone gets the paid call and SMS rows.
     */
    public void addAppSpecificObjects(String number, String phoneBookNumber, int type, String label, boolean enabled) {
        String owner = !TextUtils.isEmpty(login) ? login : label;
        addAppRows(owner, phoneBookNumber, number, type, label, enabled);
    }

    public final void addAppRows(String login, String phoneBookNumber, String number, int type, String label,
            boolean enabled) {
        if (enabled) {
            addAppRow(MIMETYPE_PHONE, text(R.string.contact_row_free_call, number), login, phoneBookNumber, number, type, label);
            addAppRow(MIMETYPE_VIDEO, text(R.string.contact_row_video_call, number), login, phoneBookNumber, number, type, label);
            addAppRow(MIMETYPE_MESSAGE, text(R.string.contact_row_message, number), login, phoneBookNumber, number, type, label);
        } else {
            addAppRow(MIMETYPE_PHONE_OUT, text(R.string.contact_row_call_out, number), login, phoneBookNumber, number, type, label);
            addAppRow(MIMETYPE_MESSAGE_OUT, text(R.string.contact_row_sms_out, number), login, phoneBookNumber, number, type, label);
        }
    }

    public final String text(int resId, String number) {
        return batchOperation.context.getString(resId, number);
    }

    public final void addAppRow(String mimeType, String detail, String login, String phoneBookNumber,
            String number, int type, String label) {
        values.clear();
        values.put(Data.MIMETYPE, mimeType);
        values.put(Data.DATA1, phoneBookNumber);
        values.put(Data.DATA2, number);
        values.put(Data.DATA3, detail);
        values.put(Data.DATA4, type);
        values.put(Data.DATA5, label);
        values.put(Data.DATA10, login);
        values.put(Data.SYNC1, login);
        addInsert();
    }

    /** Membership in the account group whose source id is groupSourceId. */
    public void addGroup(int groupSourceId) {
        values.clear();
        values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        values.put(GroupMembership.GROUP_SOURCE_ID, Integer.toString(groupSourceId));
        addInsert();
    }

    /**
     * Keeps this raw contact aggregated with another account's raw contact (the phone-book entry
     * the rows were made for).
     */
    public void setRawContactId(long otherRawContactId) {
        if (otherRawContactId < 0) {
            return;
        }
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(AggregationExceptions.CONTENT_URI)
                .withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER)
                .withValue(AggregationExceptions.RAW_CONTACT_ID2, otherRawContactId);
        if (backReference >= 0) {
            builder.withValueBackReference(AggregationExceptions.RAW_CONTACT_ID1, backReference);
        } else {
            builder.withValue(AggregationExceptions.RAW_CONTACT_ID1, rawContactId);
        }
        batchOperation.operations.add(builder.build());
    }

    /** Replaces the photo row at uri (null clears it) and drops the cached images of the contact. */
    public void updateAvatar(Uri uri, byte[] photo, String login, long timestamp, long contactId, long rawContactId) {
        values.clear();
        values.put(Photo.PHOTO, photo);
        values.put(Data.SYNC1, login);
        values.put(Data.SYNC2, timestamp);
        addUpdate(uri);
        batchOperation.addCacheKeys(uri.toString(), contactId, rawContactId);
    }

    /** Inserts the photo row of this raw contact (null photo records only the timestamp). */
    public void updateAvatar(byte[] photo, String login, long timestamp) {
        values.clear();
        values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        values.put(Photo.PHOTO, photo);
        values.put(Data.SYNC1, login);
        values.put(Data.SYNC2, timestamp);
        addInsert();
    }

    /**
     * Rewrites the phone's "NetLive" label flags: B marks it blocked, A primary, C both.
     */
    public void updateBlockedState(Phone phone, boolean blocked, Contact contact) {
        if (phone == null && contact != null) {
            phone = contact.getDefaultPhone();
        }
        if (phone == null || phone.getDataId() < 0) {
            return;
        }
        String flags = phone.isPrimary() ? (blocked ? ":C" : ":A") : (blocked ? ":B" : "");
        values.clear();
        values.put(ContactsContract.CommonDataKinds.Phone.LABEL, LABEL_PREFIX + ":" + phone.label + flags);
        addUpdate(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.buildUpon()
                .appendPath(String.valueOf(phone.getDataId())).build());
        phone.verified = blocked;
    }
}
