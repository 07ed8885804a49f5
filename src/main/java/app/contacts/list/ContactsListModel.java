/*
 * Holds the query, filter, excluded ids and group tree that shape the contacts list, and turns
 * them into a CursorLoader over the contacts provider. loadGroups builds an id-keyed group map
 * with parent and child links. getGroupPath walks that map upward and records the group in
 * lastGroup, which the list adapter reads to filter rows and show subgroups. buildSelection and
 * createCursorLoader read query, excludedIds and filter at call time, so these fields must be set
 * before a loader is created.
 */
package app.contacts.list;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.util.SparseArray;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import app.contacts.StringUtil;
import app.core.contacts.auth.AccountHelper;
import app.contacts.groups.ContactGroup;
import app.contacts.groups.ContactGroupLoader;

import unique.packagename.contacts.model.ContactsFilter;

public class ContactsListModel {

	/**
	 * ContactsAdapter reads these columns by position: 0 id, 1 display name, 2 thumbnail, 5
	 * status, 6 lookup key. Reordering this array breaks row binding.
	 */
	@SuppressLint("InlinedApi")
	public static final String[] CONTACT_COLUMNS = new String[] {
		Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_THUMBNAIL_URI,
		Contacts.SORT_KEY_PRIMARY, Contacts.CONTACT_PRESENCE, Contacts.CONTACT_STATUS,
		Contacts.LOOKUP_KEY
	};

	public static final String[] PHONE_COLUMNS = new String[] { Phone.CONTACT_ID,
			Phone.DISPLAY_NAME, Phone.PHOTO_THUMBNAIL_URI, Phone.SORT_KEY_PRIMARY,
			Phone._ID, Phone.NUMBER };

	/**
	 * Shared static root that is put at key 0 when the loaded groups contain no id 0. Because it
	 * is static, its children list outlives any one model.
	 */
	public static final ContactGroup HOME_GROUP = new ContactGroup(0, -1, "Home", false);

	public String[] excludedIds;

	public String query;

	/**
	 * Group last passed to getGroupPath. It serves as the cache key for groupPath and as the group
	 * the adapter filters by.
	 */
	public ContactGroup lastGroup;

	public List<ContactGroup> groupPath;

	public ContactGroup selectedGroup = HOME_GROUP;

	public SparseArray<ContactGroup> groupsById;

	public ContactsFilter filter;

	public ContactsListModel(Activity activity, boolean useGroups) {
		if (useGroups) {
			this.loadGroups(activity);
		}
	}

	/**
	 * Joins clauses with AND: the id exclusion, a name clause, the phone-number requirement and an
	 * optional extra clause. customSelection only acts as a switch; the LIKE pattern comes from
	 * the query field. Example: excludedIds {"3","7"}, a non-null customSelection and query "an"
	 * give _id NOT IN (3,7) AND display_name LIKE '%an%' AND has_phone_number=1.
	 */
	public final String buildSelection(String customSelection, String customWhere) {
		StringBuffer selection = new StringBuffer();

		if (this.excludedIds != null && this.excludedIds.length > 0) {
			selection.append("_id NOT IN (" + StringUtil.joinWithSeparator(",", this.excludedIds) + ")");
		}

		// The separator is added only after an exclusion clause, so the name clause opens the
		// string when no ids are excluded.
		if (selection.length() > 0) {
			selection.append(" AND ");
		}

		if (customSelection != null) {
			selection.append("display_name LIKE " + DatabaseUtils.sqlEscapeString("%" + this.query + "%"));
		} else {
			// Without a name filter, contacts with an empty display name are still left out.
			selection.append("display_name<>''");
		}

		selection.append(" AND has_phone_number=1");

		if (customWhere != null) {
			selection.append(" AND " + customWhere);
		}

		return selection.toString();
	}

	/**
	 * Picks URI, columns and selection from filter. BUDDY restricts by account and matches the
	 * query through LIKE. FAVORITE and ALL match through the provider's filter URI. Any other
	 * filter, null included, lists phone rows with no selection, so excludedIds have no effect in
	 * that branch. Every branch sorts by the localized primary sort key.
	 */
	public Loader<Cursor> createCursorLoader(Activity activity) {
		if (this.filter == ContactsFilter.BUDDY) {
			Account account = AccountHelper.getAccount(activity);

			String selection = this.buildSelection(this.query, null);
			Uri contentUri = Contacts.CONTENT_URI;

			// Without an account the query runs over all contacts; with one, the account name and
			// type go in as URI query parameters.
			if (account != null) {
				contentUri = contentUri
						.buildUpon()
						.appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
						.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
						.build();
			}

			return new CursorLoader(activity, contentUri, ContactsListModel.CONTACT_COLUMNS,
					selection, null, Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC");

		} else if (this.filter == ContactsFilter.FAVORITE) {
			Uri uri = this.query == null
					? Contacts.CONTENT_URI
					: Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(this.query));

			// The starred flag is bound as the argument "1" to the placeholder.
			return new CursorLoader(activity, uri, CONTACT_COLUMNS, this.buildSelection(null, "starred=?"),
					new String[] { "1" }, Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC");

		} else if (this.filter == ContactsFilter.ALL) {
			Uri uri = this.query == null
					? Contacts.CONTENT_URI
					: Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(this.query));

			return new CursorLoader(activity, uri, CONTACT_COLUMNS, this.buildSelection(null, null),
					null, Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC");

		} else {
			Uri contentUri = this.query == null
					? Phone.CONTENT_URI
					: Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(this.query));

			return new CursorLoader(activity, contentUri, ContactsListModel.PHONE_COLUMNS,
					null, null, Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC");
		}
	}

	/**
	 * Maps groups by id, adds each one to its parent's children, and picks the default group as
	 * selectedGroup. SparseArray iterates in ascending key order, so children are appended in id
	 * order, and if several groups are default the highest id wins. Example: group 1 (parent -1,
	 * default) and group 4 (parent 1) give HOME_GROUP at key 0, group 4 in group 1's children, and
	 * selectedGroup 1.
	 */
	public void loadGroups(Activity activity) {
		ContactGroupLoader loader = new ContactGroupLoader();
		SparseArray<ContactGroup> groups = new SparseArray<ContactGroup>();

		for (ContactGroup group : loader.load(activity)) {
			groups.put(group.id, group);
		}

		if (groups.get(0) == null) {
			// HOME_GROUP is static, so its children are cleared before reuse and links from an
			// earlier load are not carried over.
			HOME_GROUP.children.clear();
			groups.put(0, HOME_GROUP);
		}

		for (int i = 0; i < groups.size(); i++) {
			ContactGroup group = groups.get(groups.keyAt(i));

			// A parentId of -1 marks a top-level group. A parent id absent from the map leaves the
			// group unattached.
			if (group.parentId != -1) {
				ContactGroup parent = groups.get(group.parentId);

				if (parent != null) {
					parent.children.add(group);
				}
			}

			if (group.isDefault) {
				this.selectedGroup = group;
			}
		}

		this.groupsById = groups;
	}

	/**
	 * Returns the chain from the group up to its top ancestor, child first. It is recomputed only
	 * when the group differs by reference from lastGroup. Example: group 5 with parent 2, whose
	 * parentId is -1, gives [5, 2]. A null group, or groups never loaded, yields null while still
	 * updating lastGroup.
	 */
	public List<ContactGroup> getGroupPath(ContactGroup group) {
		if (group != this.lastGroup) {
			this.lastGroup = group;
			List<ContactGroup> groupPath = null;

			if (group != null && this.groupsById != null) {
				groupPath = new ArrayList<ContactGroup>();
				groupPath.add(group);

				while (group.parentId != -1) {
					group = this.groupsById.get(group.parentId);
					// A parent id missing from the map ends the path early instead of failing.
					if (group == null) {
						break;
					}
					groupPath.add(group);
				}
			}

			this.groupPath = groupPath;
		}

		return this.groupPath;
	}

	/**
	 * Delegates entirely to ContactsQuery; query, filter and excludedIds are not passed on.
	 */
	public Loader<Cursor> loadContacts(Activity context) {
		return ContactsQuery.createLoader(context);
	}
}
