/*
 * Click handler for the trailing add item in the thumbnail strip: it reaches the activity through
 * the adapter's listener, which must be a PagerNavigatorImpl, and opens the source picker dialog
 * there.
 */
package app.attachment.ui;

import android.view.View;

import unique.packagename.features.attachment.MultiAttachmentsActivity;

public class AddAttachmentListener implements View.OnClickListener {

  public final AttachmentThumbAdapter adapter;

  public AddAttachmentListener(AttachmentThumbAdapter adapter){
    this.adapter = adapter;
  }

  @Override
  public void onClick(View v) {
    MultiAttachmentsActivity.openSourceDialog(((PagerNavigatorImpl)adapter.listener).activity);
  }
}
