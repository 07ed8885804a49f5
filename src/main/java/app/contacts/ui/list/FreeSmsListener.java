/*
 * Click handler for the popup's sms button. It finds the contact and opens the message screen for
 * its default phone, and it closes the popup and clears the selection on both outcomes.
 */
package app.contacts.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import common.util.log.Logger;

import unique.packagename.messages.MessagesFragmentActivity;

public class FreeSmsListener implements View.OnClickListener {

	public final ContactsAdapter adapter;
	public final long contactId;
	/**
	 * Holds the lookup key passed by showContactActions, used when the id lookup returns null.
	 */
	public final String contactName;
	public final Context context;
	public final PopupWindow popup;

	public FreeSmsListener(ContactsAdapter c, final long contactId,
			final String contactName, final Context context, final PopupWindow popup) {

		this.adapter = c;
		this.contactId = contactId;
		this.contactName = contactName;
		this.context = context;
		this.popup = popup;
	}

	@Override
	public void onClick(View view) {
		Logger.ErrorLogger.debug("Contacts: free sms clicked");
		Contact contact = ((ContactsDao) StringUtil.provider).getContactById(contactId);
		if (contact == null) {
			contact = ((ContactsDao) StringUtil.provider).getContactByLookupKey(contactName);
		}

		// When neither the id nor the lookup key finds a contact, the popup still closes and the
		// selection is reset before returning.
		if (contact == null) {
			this.popup.dismiss();
			ContactsAdapter.resetSelection(this.adapter);
			return;
		}
		// The default phone is handed to the message screen together with the contact.
		Phone uri = contact.getDefaultPhone();
		this.context.startActivity(MessagesFragmentActivity.createIntent(this.context, uri, contact));
		this.popup.dismiss();
		ContactsAdapter.resetSelection(this.adapter);
	}
}
