/*
 * Wraps a long "share document failed" toast over the given activity in a Runnable, so it can be
 * posted and shown later, for example through runOnUiThread.
 */
package app.messages.share;

import android.widget.Toast;

import com.netlive.pbx.R;

import unique.packagename.messages.share.ShareMessagesActivity;

public class ShareDocumentFailedToast implements Runnable {
    public final ShareMessagesActivity activity;

    public ShareDocumentFailedToast(ShareMessagesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run(){
        Toast.makeText(activity, R.string.share_document_failed, Toast.LENGTH_LONG).show();
    }
}
