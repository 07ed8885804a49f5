/*
 * Click handler for the popup's video button. It uses the same contact lookup as the call button
 * but opens the phone chooser with video set.
 */
package app.contacts.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import com.jalvatra.contacts.Contact;

import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import common.util.log.Logger;

public class FreeVideoListener implements View.OnClickListener {

	public final ContactsAdapter adapter;
	public final long contactId;
	/**
	 * Holds the lookup key passed by showContactActions, used when the id lookup returns null.
	 */
	public final String contactName;
	public final Context context;
	public final PopupWindow popup;

	public FreeVideoListener(ContactsAdapter c, final long contactId,
							 final String contactName, final Context context, final PopupWindow popup) {

		this.adapter = c;
		this.contactId = contactId;
		this.contactName = contactName;
		this.context = context;
		this.popup = popup;
	}

	/**
	 * After the chooser opens, the popup closes and resetSelection restores the list.
	 */
	@Override
	public void onClick(View view) {
		Logger.ErrorLogger.debug("Contacts: free vid clicked");
		Contact contact = ((ContactsDao) StringUtil.provider).getContactById(contactId);
		if (contact == null) {
			contact = ((ContactsDao) StringUtil.provider).getContactByLookupKey(contactName);
		}
		ContactsAdapter.dialContact(this.adapter, this.context, contact, true);
		this.popup.dismiss();
		ContactsAdapter.resetSelection(this.adapter);
	}
}
