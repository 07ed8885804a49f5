/*
 * Activity that shows the details of one EventData by hosting a MessageInfoContainerFragment.
 * createIntent stores the event under the "message" extra, onCreate reads it back, and getFragment
 * passes it on to the fragment under the "msg" argument key.
 */
package unique.packagename.messages.info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.netlive.pbx.R;

import app.ui.BaseFragmentActivity;
import app.messages.info.MessageInfoContainerFragment;

import unique.packagename.events.data.EventData;

public class EventDetailsActivity extends BaseFragmentActivity {
    
    public EventData eventData;
    
    public static Intent createIntent(Context ctx, EventData data){
        Intent i = new Intent(ctx, EventDetailsActivity.class);
        i.putExtra("message", data);
        return i;
    }

    @Override
    public Fragment getFragment() {
       Fragment fragment = new MessageInfoContainerFragment();
       Bundle args = new Bundle();
       args.putParcelable("msg", eventData);
       fragment.setArguments(args);
       return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extra is read before super.onCreate, so eventData is already set if the base
        // activity asks for getFragment during its own creation.
        eventData = (EventData) getIntent().getParcelableExtra("message");
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.messages_menu_info_label);
    }
    
    
}
