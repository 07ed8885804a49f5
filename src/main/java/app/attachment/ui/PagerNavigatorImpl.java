/*
 * Carries the activity as an AttachmentListener so the thumbnail click handlers can cast back to
 * it and reach its pager and dialog.
 */
package app.attachment.ui;

import unique.packagename.features.attachment.MultiAttachmentsActivity;

public class PagerNavigatorImpl implements MultiAttachmentsActivity.AttachmentListener {

  public final MultiAttachmentsActivity activity;

  public PagerNavigatorImpl(MultiAttachmentsActivity activity){
    this.activity = activity;
  }

}
