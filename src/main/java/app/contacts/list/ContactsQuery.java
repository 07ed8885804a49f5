/*
 * Queries the raw contact entity rows of the app's account, limited to three MIME types, and folds
 * them into one ContactEntry per contact. createLoader and fillEntries share PROJECTION's column
 * order. fillEntries needs the rows sorted by contact id, which is the order the loader requests.
 */
package app.contacts.list;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.text.TextUtils;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.HashMap;

import app.core.contacts.auth.AccountHelper;

public class ContactsQuery {

    /**
     * fillEntries reads contact id at 0, raw contact id at 1, MIME type at 2, DATA10 at 3 and
     * group source id at 5.
     */
    public static final String[] PROJECTION = {
            Data.CONTACT_ID,
            ContactsContract.RawContacts._ID,
            Data.MIMETYPE,
            Data.DATA10,
    		Data.DATA11,
            GroupMembership.GROUP_SOURCE_ID, };

    public static final String[] MIME_TYPES = {
        "vnd.android.cursor.item/vnd.com.netlive.pbx.video",
        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
        GroupMembership.CONTENT_ITEM_TYPE,
    };

    /**
     * Produces a clause of the form mimetype in ('x','y','z'), with each MIME type quoted and
     * joined by commas.
     */
    public static final String MIME_SELECTION = 
    		Data.MIMETYPE + " in ('" + 
    			TextUtils.join("','", MIME_TYPES) + "')";

	public static Loader<Cursor> createLoader(Activity context) {
		
		Account account = AccountHelper.getAccount(context);
		// The account name and type query parameters limit rows to raw contacts of the app's
		// account; sorting by contact id groups each contact's rows together.
		return new CursorLoader(context, 
			RawContactsEntity.CONTENT_URI.buildUpon()
					.appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
					.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
					.build(),
			PROJECTION, 
			MIME_SELECTION, null,
			Data.CONTACT_ID);
		
	}

	public static void fillEntries(Cursor cursor, HashMap<Long, ContactEntry> entries) {
		
		if (cursor.moveToFirst()) {
			
			long contractId = -1;
			ContactEntry entry = null;
			
			do {
				
				// A new entry starts whenever the contact id changes, taking its raw contact id
				// from that first row. Rows (7, photo), (7, group "3") and (9, video with DATA10
				// 1) give entry 7 with a photo URI and groupId 3, and entry 9 with hasVideo true.
				if (contractId != cursor.getLong(0)) {
					contractId = cursor.getLong(0);
					entries.put(contractId, 
							entry = new ContactEntry(contractId, cursor.getLong(1)));
				}
				
				String mt = cursor.getString(2);
				if ("vnd.android.cursor.item/vnd.com.netlive.pbx.video".equals(mt)) {
					// hasVideo is true when DATA10 reads as a positive integer; the same column is
					// also kept as text.
					entry.hasVideo = (cursor.getInt(3) > 0);
					entry.videoData = cursor.getString(3);
				} else if (Photo.CONTENT_ITEM_TYPE.equals(mt)) {
					entry.photoUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, entry.rawContactId).toString();
				} else if (GroupMembership.CONTENT_ITEM_TYPE.equals(mt)) {
					// The group source id must be numeric text; otherwise parseInt throws
					// NumberFormatException.
					entry.groupId = Integer.parseInt(cursor.getString(5));
				}
				
			} while (cursor.moveToNext());
			
		}
		
	}

}
