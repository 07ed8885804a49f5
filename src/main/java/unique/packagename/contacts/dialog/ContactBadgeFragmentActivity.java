/*
 * Activity that shows a ContactBadgeFragment in a title-less dialog layout for a contact and SIP
 * URI passed through its intent. createIntent packs both values as parcelable extras, and onCreate
 * reads them back and forwards them to the fragment as arguments. onPause and onResume report this
 * screen's foreground state to VippieApplication under the class's simple name.
 */
package unique.packagename.contacts.dialog;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import app.core.contacts.badge.ContactBadgeFragment;

import unique.packagename.VippieApplication;

public class ContactBadgeFragmentActivity extends AppCompatActivity {

    /**
     * The extra keys must match those read in onCreate; contact may be null, which onCreate allows
     * for.
     */
    public static Intent createIntent(Context c, SipFormattedUri uri, Contact contact) {
        Intent intent = new Intent(c, ContactBadgeFragmentActivity.class);
        intent.putExtra("EXTRA_CONTACT", contact);
        intent.putExtra("EXTRA_URI", uri);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.details_dialog_activity);

        SipFormattedUri uri = getIntent().getParcelableExtra("EXTRA_URI");
        Contact contact = getIntent().getParcelableExtra("EXTRA_CONTACT");

        ContactBadgeFragment fr = new ContactBadgeFragment();
        Bundle arguments = new Bundle();
        if (contact != null) {
            // The fragment receives only the contact's sortKey under a lookup-key argument; with
            // no contact the argument is simply absent.
            arguments.putString("EXTRA_CONTACT_LOOKUP_KEY", contact.sortKey);
        }
        arguments.putParcelable("EXTRA_URI", uri);

        fr.setArguments(arguments);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.frame, fr, null);
        fragmentTransaction.commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        VippieApplication.setForeground(false, ContactBadgeFragmentActivity.class.getSimpleName());
    }

    @Override
    public void onResume() {
        // Foreground is marked before super.onResume, while onPause clears it only after
        // super.onPause.
        VippieApplication.setForeground(true, ContactBadgeFragmentActivity.class.getSimpleName());
        super.onResume();
    }

}
