/*
 * Lets the user pick a contact to start a new message with. The contact filter and the pick mode
 * come from intent extras set by createIntent. A pick arrives either as a contact id, which is
 * resolved to the contact's default phone, or as a SIP URI, which must be a GSM number. Both paths
 * open MessagesFragmentActivity and close this picker.
 */
package unique.packagename.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import app.ui.BaseFragmentActivity;
import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import app.contacts.list.BaseContactsFragment;
import app.contacts.list.PickVippieContactsFragment;

import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;

public class MessageCreateActivity extends BaseFragmentActivity implements BaseContactsFragment.LookupSelectionListener, BaseContactsFragment.ContactSelectionListener{

	/**
	 * These defaults match the defaults that onCreate applies when an extra is absent.
	 */
	public ContactsFilter contactsFilter = ContactsFilter.BUDDY;
	public boolean freeOnly = true;

	
	@Override
	public void onLookupSelected(long contactId, String lookup) {
		//selection gives only the contact id - need to fetch phone
		Contact contact = ((ContactsDao) StringUtil.provider).getContactById(Long.valueOf(contactId));
		Phone phone = contact.getDefaultPhone();
		// A contact with no default phone leaves the picker open.
		if (phone != null){
			startActivity(MessagesFragmentActivity.createIntent(MessageCreateActivity.this, phone, contact));
			finish();						
		}
	}
	
	@Override
	public Fragment getFragment() {
		ContactPickMode pickMode;
		// Contact-id mode delivers the pick through onLookupSelected, and phone mode through
		// onContactSelected.
		if (freeOnly){
			pickMode = ContactPickMode.PICK_CONTACT_ID;
		}
		else{
			pickMode = ContactPickMode.PICK_PHONE_NUMBER;
		}
		return PickVippieContactsFragment.newInstance(contactsFilter, pickMode, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The filter travels as its ordinal, as createIntent writes it. Both extras are read
		// before super.onCreate so they are set before anything in the base class runs.
		contactsFilter = ContactsFilter.values()[getIntent().getIntExtra("type", ContactsFilter.BUDDY.ordinal())];
		freeOnly = getIntent().getBooleanExtra("free", true);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public String getActionBarTitle() {
		return getString(R.string.menu_new_msg);
	}
	
	public static Intent createIntent(Context ctx, ContactsFilter contactsFilter, boolean freeOnly){
		Intent intent = new Intent(ctx, MessageCreateActivity.class);
		intent.putExtra("type", contactsFilter.ordinal());
		intent.putExtra("free", freeOnly);
		return intent;
	}
	
	@Override
	public void onContactSelected(SipUri aor, boolean showCountrySelect, Contact contact) {
		// Only GSM numbers proceed, as a copy of the URI marked external. Any other number shows a
		// toast and keeps the picker open.
		if (aor.isGsmNumber(aor.getUser())) {
			SipUri freeUri = new SipUri(aor.getUser(), aor.host, aor.port, aor.displayName, aor.transport);
			freeUri.external = true;

			startActivity(MessagesFragmentActivity.createIntent(MessageCreateActivity.this, freeUri, contact));
			finish();			
		}
		else {
			Toast.makeText(asContext(), R.string.contact_not_gsm_callable_alert, Toast.LENGTH_LONG).show();
		}	
	}
}
