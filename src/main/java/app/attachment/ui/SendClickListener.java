/*
 * Send button handler: it passes the held activity to the static MultiAttachmentsActivity.sendAll.
 */
package app.attachment.ui;

import android.view.View;

import unique.packagename.features.attachment.MultiAttachmentsActivity;

public class SendClickListener implements View.OnClickListener {

  public final MultiAttachmentsActivity activity;

  public SendClickListener(MultiAttachmentsActivity activity){
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
  MultiAttachmentsActivity.sendAll(activity);
    }
}
