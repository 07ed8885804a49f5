/*
 * Cancel handler for the actions popup; it closes the popup and resets the adapter's selection so
 * dimmed rows return to full opacity.
 */
package app.contacts.ui.list;

import android.view.View;
import android.widget.PopupWindow;

public class PopupDismissListener implements View.OnClickListener {

	public final ContactsAdapter adapter;
	public final PopupWindow popup;

	public PopupDismissListener(ContactsAdapter adapter, final PopupWindow popup) {
		this.adapter = adapter;
		this.popup = popup;
	}

	/**
	 * Dismisses first and then resets, the same order the other popup buttons use.
	 */
	@Override
	public void onClick(View view) {
		this.popup.dismiss();
		ContactsAdapter.resetSelection(this.adapter);
	}
}
