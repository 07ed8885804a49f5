/*
 * Shows details for a calls-log event and picks one of two fragments from the extras set by its
 * factory methods. createIntent passes only the event, which leads getFragment to a ToolbarHost.
 * createContactIntent also passes a contact id, which leads to a ContactInfoFragment that receives
 * both values.
 */
package unique.packagename.callslog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.ui.BaseFragmentActivity;
import app.calllog.ContactInfoFragment;
import app.calllog.ToolbarHost;

import unique.packagename.events.data.EventData;

public class CallsLogInfoActivity extends BaseFragmentActivity {
    public static Intent createContactIntent(Context context, EventData eventData, long contactId) {
        Intent intent = new Intent(context, CallsLogInfoActivity.class);
        intent.putExtra("event_data", eventData);
        intent.putExtra("contact_id", contactId);
        return intent;
    }

    public static Intent createIntent(Context context, EventData eventData) {
        Intent intent = new Intent(context, CallsLogInfoActivity.class);
        intent.putExtra("event_data", eventData);
        return intent;
    }

    @Override
    public Fragment getFragment() {
        // -1 is the default for a missing id, so a contact id of -1 passed to createContactIntent
        // also yields a ToolbarHost.
        long contactId = getIntent().getLongExtra("contact_id", -1);
        Fragment fragment;
        Bundle bundle;
        if (contactId == -1) {
            EventData eventData = (EventData) getIntent().getParcelableExtra("event_data");
            fragment = new ToolbarHost();
            bundle = new Bundle();
            bundle.putParcelable("event_data", eventData);
            fragment.setArguments(bundle);
            return fragment;
        }
        EventData eventData2 = (EventData) getIntent().getParcelableExtra("event_data");
        fragment = new ContactInfoFragment();
        bundle = new Bundle();
        bundle.putParcelable("event_data", eventData2);
        bundle.putLong("contact_id", contactId);
        fragment.setArguments(bundle);
        return fragment;
    }
}
