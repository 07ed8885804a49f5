package app.chat.reply;

import android.view.View;

/**
 * Clicking tells the entry's owner to drop the pending reply.
 */
public class CancelClickListener implements View.OnClickListener {
    public final ReplayEntry owner;

    public CancelClickListener(ReplayEntry owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.owner.cancelReply();
    }
}
