/*
 * Forwards each click on the view it is attached to as a request for the host fragment to apply
 * the buddy filter.
 */
package app.contacts.list;

import android.view.View;

import unique.packagename.contacts.model.ContactsFilter;

public class BuddyFilterListener implements View.OnClickListener {
	
	public final BaseContactsFragment host;

	public BuddyFilterListener(BaseContactsFragment host) {
		this.host = host;
	}

	@Override
	public void onClick(View v) {
		host.applyFilter(ContactsFilter.BUDDY);
	}
	
}
