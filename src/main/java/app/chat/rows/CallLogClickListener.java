/*
 * Click handler for a call log row that opens CallsLogInfoActivity for the event currently bound
 * to the row's holder.
 */
package app.chat.rows;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.jalvatra.contacts.Contact;

import unique.packagename.callslog.CallsLogInfoActivity;

/**
 * Opens the call log details for the clicked row's event.
 */

public class CallLogClickListener implements View.OnClickListener {
    public final CallLogItem.CallLogViewHolder holder;
    public final Context context;

    public CallLogClickListener(CallLogItem item, CallLogItem.CallLogViewHolder holder, Context context) {
        this.holder = holder;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // Holder fields are read at click time, so a rebound row opens its current event, and a
        // known contact adds its id to the intent.
        Intent intent = (holder.contact == null
        ) ? CallsLogInfoActivity.createIntent(context, holder.event)
                : CallsLogInfoActivity.createContactIntent(context, holder.event, holder.contact.id);
        context.startActivity(intent);
    }
}
