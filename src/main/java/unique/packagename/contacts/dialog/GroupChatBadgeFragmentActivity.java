/*
 * Activity that shows a GroupChatBadgeFragment for one group chat in a title-less dialog layout.
 * createIntent stores the group id under extra_address, and onCreate reads it back and hands it to
 * the fragment as its group_id argument.
 */
package unique.packagename.contacts.dialog;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.netlive.pbx.R;

import app.core.contacts.badge.GroupChatBadgeFragment;

public class GroupChatBadgeFragmentActivity extends AppCompatActivity {

    public static Intent createIntent(Context c, String groupId) {
        Intent intent = new Intent(c, GroupChatBadgeFragmentActivity.class);
        intent.putExtra("extra_address", groupId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, because Android rejects window features requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.details_dialog_activity);

        String address = getIntent().getStringExtra("extra_address");

        GroupChatBadgeFragment fr = new GroupChatBadgeFragment();
        Bundle arguments = new Bundle();
        arguments.putString("group_id", address);
        fr.setArguments(arguments);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.frame, fr, null);
        fragmentTransaction.commit();
    }

}
