/*
 * Click handler for the popup's call button. It finds the contact, opens the voice phone chooser,
 * then closes the popup and clears the list selection.
 */
package app.contacts.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import com.jalvatra.contacts.Contact;

import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import common.util.log.Logger;

public class FreeCallListener implements View.OnClickListener {

	public final ContactsAdapter adapter;
	public final long contactId;
	/**
	 * Receives the lookup key from showContactActions and is used as one in the fallback lookup.
	 */
	public final String contactName;
	public final Context context;
	public final PopupWindow popup;

	public FreeCallListener(ContactsAdapter c, final long contactId,
							final String contactName, final Context context, final PopupWindow popup) {

		this.adapter = c;
		this.contactId = contactId;
		this.contactName = contactName;
		this.context = context;
		this.popup = popup;
	}

	/**
	 * Looks the contact up by id and falls back to the lookup key. Dismissal and resetSelection
	 * follow after the chooser is shown.
	 */
	@Override
	public void onClick(View view) {
		Logger.ErrorLogger.debug("Contacts: free call clicked");
		Contact contact = ((ContactsDao) StringUtil.provider).getContactById(contactId);
		if (contact == null) {
			contact = ((ContactsDao) StringUtil.provider).getContactByLookupKey(contactName);
		}
		ContactsAdapter.dialContact(this.adapter, this.context, contact, false);
		this.popup.dismiss();
		ContactsAdapter.resetSelection(this.adapter);
	}
}
