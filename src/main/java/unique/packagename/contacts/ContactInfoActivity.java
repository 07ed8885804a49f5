/*
 * Opens the details screen for one contact: createIntent puts the contact's sortKey and id into
 * the intent extras, and the activity hosts a new ContactInfoFragment each time getFragment is
 * called.
 */
package unique.packagename.contacts;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.jalvatra.contacts.Contact;

import app.ui.BaseFragmentActivity;
import app.contacts.ContactInfoFragment;

public class ContactInfoActivity extends BaseFragmentActivity {

    public static Intent createIntent(Context context, Contact contact) {
        Intent intent = new Intent(context, ContactInfoActivity.class);
        intent.putExtra("EXTRA_LOOKUP_KEY", contact.sortKey);
        intent.putExtra("EXTRA_CONTACT_ID", contact.id);
        return intent;
    }

    @Override
    public Fragment getFragment() {
        return new ContactInfoFragment();
    }
}
