/*
 * Loads the contact groups of the app's account from the contacts provider as ContactGroup
 * objects. load finds the account through AccountHelper, queries the account's non-deleted groups
 * with PROJECTION, and reads each row's columns by their position in PROJECTION, while parseInt
 * turns the two notes fields into numbers.
 */
package app.contacts.groups;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.Groups;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.core.contacts.auth.AccountHelper;

/**
 * Reads the app account's groups from the contacts provider.
 */
public class ContactGroupLoader {

    /**
     * load reads these columns by index, so the order must stay: 0 row id, 1 source id, 2 title, 3
     * notes.
     */
    public static final String[] PROJECTION = {Groups._ID, Groups.SOURCE_ID, Groups.TITLE, Groups.NOTES};

    /**
     * Groups without a numeric source id are not the app's and are skipped. None is a default
     * group, and the provider keeps no parent, so every group hangs under the root (0).
     */
    public List<ContactGroup> load(Context context) {
        List<ContactGroup> result = new ArrayList<ContactGroup>();
        Account account = AccountHelper.getAccount(context);
        // With no account the result is an empty list, never null.
        if (account == null) {
            return result;
        }
        Cursor cursor = context.getContentResolver().query(Groups.CONTENT_URI, PROJECTION,
                Groups.ACCOUNT_NAME + "=? AND " + Groups.ACCOUNT_TYPE + "=? AND " + Groups.DELETED + "=0",
                new String[] {account.name, account.type}, null);
        if (cursor == null) {
            return result;
        }
        try {
            while (cursor.moveToNext()) {
                int id;
                try {
                    // A null or non-numeric source id throws NumberFormatException, and that row
                    // is skipped.
                    id = Integer.parseInt(cursor.getString(1));
                } catch (NumberFormatException e) {
                    continue;
                }
                // The group with source id 0 gets parent -1. Every other group gets parent 0.
                ContactGroup group = new ContactGroup(id, id == 0 ? -1 : 0, cursor.getString(2), false);
                group.groupId = cursor.getLong(0);
                String notes = cursor.getString(3);
                if (!TextUtils.isEmpty(notes)) {
                    // split drops trailing empty parts. "12;3" gives 12 and 3. "12;" gives 12 and
                    // 0. ";5" gives 0 and 5.
                    String[] parts = notes.split(";");
                    group.accountKey = parseInt(parts[0]);
                    group.extraInfo = parts.length > 1 ? parseInt(parts[1]) : 0;
                }
                result.add(group);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public static int parseInt(String value) {
        try {
            // Trims first, so " 5 " gives 5. Empty or non-numeric text gives 0.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
