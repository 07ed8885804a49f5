package unique.packagename.registration.contactsSynchronization;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.netlive.pbx.R;

import app.core.contacts.auth.AccountHelper;
import app.ui.BaseActivity;
import unique.packagename.Main;

/**
 * Where sign-up and login end: asks whether the phone's contacts may be uploaded, keeps the answer
 * in the account's user data "contacts_sync_upload_contact_enable" (the settings screen edits the
 * same value), then starts the app through Main.
 */
public class SynchronizationOptionsActivity extends BaseActivity {

    public CheckBox uploadCheck;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.synchronization_options_activity);
        uploadCheck = (CheckBox) findViewById(R.id.sync_upload_contacts);
        findViewById(R.id.sync_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChoiceAndStart(uploadCheck.isChecked());
            }
        });
    }

    public final void saveChoiceAndStart(boolean uploadContacts) {
        Account account = AccountHelper.getAccount(this);
        if (account != null) {
            AccountManager.get(this).setUserData(account, "contacts_sync_upload_contact_enable",
                    String.valueOf(uploadContacts));
        }
        Intent intent = new Intent(this, Main.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.sync_options_title);
    }
}
