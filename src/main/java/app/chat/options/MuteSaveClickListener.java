/*
 * Sends the block-contact switch's state to the server for the contact's default phone number and,
 * if the server accepts it, records the same blocked state in the local contact data.
 */
package app.chat.options;

import app.util.AppUtils;

import android.content.Context;
import android.view.View;

import app.contacts.operation.ContactOperationBuilder;
import contacts.sync.BatchOperation;
import app.http.request.BlockHttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class MuteSaveClickListener implements View.OnClickListener {
    public final PolicyOptionsChatFragment fragment;

    public MuteSaveClickListener(PolicyOptionsChatFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        // The background thread uses this application context for both the HTTP call and the
        // content resolver.
        final Context context = v.getContext().getApplicationContext();
        // Network and database work run on a new plain thread, so onClick returns at once and
        // nothing reports back to the UI.
        new Thread(new Runnable() {
            public void run() {
                final Boolean block = Boolean.valueOf(MuteSaveClickListener.this.fragment.blockContactSwitch.isChecked());
                HttpActionResponse response = AppUtils.executeHttpAction(context, new IHttpAction[]{new BlockHttpAction(block.booleanValue(), MuteSaveClickListener.this.fragment.contact.getDefaultPhone().getNumber())});
                // Any status other than OK leaves local contact data untouched, so the local
                // blocked state changes only after the server has accepted it.
                if (response.getStatus() == HttpActionResponse.Status.OK) {
                    BatchOperation batch = new BatchOperation(context, context.getContentResolver());
                    MuteSaveClickListener.this.fragment.getContext();
                    new ContactOperationBuilder(MuteSaveClickListener.this.fragment.contact.photoId, batch).updateBlockedState(MuteSaveClickListener.this.fragment.contact.getDefaultPhone(), block.booleanValue(), MuteSaveClickListener.this.fragment.contact);
                    batch.execute();
                }
            }
        }).start();
    }
}
