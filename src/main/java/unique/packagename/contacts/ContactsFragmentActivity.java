/*
 * Hosts a contact picker chosen from intent extras. Both factory methods store a ContactsFilter
 * and a ContactPickMode as ordinals under "type" and "mode", and getFragment turns them back into
 * enums to pick either a multiple-pick fragment or PickVippieContactsFragment. onCreate keeps the
 * soft keyboard hidden when the screen opens.
 */
package unique.packagename.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import app.ui.BaseFragmentActivity;
import app.contacts.list.PickMultipleContactsFragment;
import app.contacts.list.PickVippieContactsFragment;

import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;

public class ContactsFragmentActivity extends BaseFragmentActivity {

    public static Intent createIntent(Context context, ContactsFilter contactsFilter){
        Intent intent= new Intent(context,ContactsFragmentActivity.class);
        intent.putExtra("type",contactsFilter.ordinal());
        intent.putExtra("mode",ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER.ordinal());
        return intent;
    }

    @Override
    public Fragment getFragment() {
        if(getIntent()!=null) {
            // Extras are enum ordinals indexed back through values(). Missing extras default to
            // ALL and NORMAL, and an ordinal outside the enum's range throws
            // ArrayIndexOutOfBoundsException.
            ContactsFilter filter = ContactsFilter.values()[getIntent().getIntExtra("type", ContactsFilter.ALL.ordinal())];
            ContactPickMode mode=ContactPickMode.values()[getIntent().getIntExtra("mode",ContactPickMode.NORMAL.ordinal())];
            // Only the mode whose ordinal is 1 gets PickMultipleContactsFragment; every other mode
            // goes to PickVippieContactsFragment with the flag false.
            if (mode.ordinal() != 1) {
                return PickVippieContactsFragment.newInstance(filter, mode, false);
            }
            return PickMultipleContactsFragment.newInstance(filter, mode);
        }

        // With no intent the picker shows all contacts in NORMAL mode and passes true.
        return PickVippieContactsFragment.newInstance(ContactsFilter.ALL, ContactPickMode.NORMAL, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public static Intent createIntentForMode(Context context,ContactPickMode mode,ContactsFilter contactsFilter){
        Intent intent= new Intent(context,ContactsFragmentActivity.class);
        intent.putExtra("type",contactsFilter.ordinal());
        intent.putExtra("mode",mode.ordinal());
        return intent;
    }
}
