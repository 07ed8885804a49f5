/*
 * Created for each bound row, it keeps the adapter, the row's holder and the contact id so a click
 * opens the adapter's call menu anchored on that row's call button.
 */
package app.contacts.list;

import android.view.View;

public class CallClickListener implements View.OnClickListener {

	public final ContactsAdapter adapter;
	public final ContactsAdapter.ViewHolder holder;
	public final long contactId;

	public CallClickListener(ContactsAdapter adapter, ContactsAdapter.ViewHolder holder, long id) {
		this.adapter = adapter;
		this.holder = holder;
		this.contactId = id;
	}

	@Override
	public void onClick(View v) {
		adapter.showCallMenu(holder.callButton.getContext(),
				holder.callButton, contactId);
		// Not reached: showCallMenu always throws.
		throw null;
	}

}
