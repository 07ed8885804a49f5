package app.chat.reply;

import android.view.View;

import app.chat.ui.ReplyOwnerView;

/**
 * Clicking requires the entry's host to be a ReplyOwnerView; any other host makes the cast throw.
 */
public class CancelClickListener implements View.OnClickListener {
    public final ReplayEntry owner;

    public CancelClickListener(ReplayEntry owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // the host's enclosing view drops the pending reply
        ((ReplyOwnerView) owner.owner).outer.cancelReply();
    }
}
