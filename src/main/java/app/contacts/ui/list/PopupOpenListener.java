/*
 * Click handler on a row's actions button. It opens the adapter's actions popup anchored on that
 * button, passing the row's contact id and lookup key.
 */
package app.contacts.ui.list;

import android.view.View;

public class PopupOpenListener implements View.OnClickListener {

	public final ContactsAdapter adapter;
	public final ContactsAdapter.RowHolder holder;
	public final long contactId;
	/**
	 * Holds the lookup key from cursor column 6, not a display name.
	 */
	public final String contactName;

	public PopupOpenListener(ContactsAdapter adapter, final ContactsAdapter.RowHolder holder,
							 final long contactId, final String contactName) {

		this.adapter = adapter;
		this.holder = holder;
		this.contactId = contactId;
		this.contactName = contactName;
	}

	/**
	 * The context and anchor come from the holder's actionsView, the same view this listener is
	 * attached to.
	 */
	@Override
	public void onClick(View view) {

		this.adapter.showContactActions(this.holder.actionsView.getContext(),
				this.holder.actionsView,
				this.contactId,
				this.contactName);
	}
}
