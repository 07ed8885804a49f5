/*
 * Keeps the caption field and the attachment list in step: on every text change it stores the
 * field's full text as the caption of the attachment on the pager's current page.
 */
package app.attachment.ui;

import android.text.Editable;
import android.text.TextWatcher;

import unique.packagename.features.attachment.MultiAttachmentsActivity;

public class CaptionWatcher implements TextWatcher  {

  public final MultiAttachmentsActivity activity;

  public CaptionWatcher(MultiAttachmentsActivity activity){
    this.activity = activity;
  }

  @Override
  public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    // This is skipped while the pager has no child pages, so no attachment is looked up before any
    // page exists.
    if (activity.viewPager.getChildCount() > 0) {
      int currentItem = activity.viewPager.getCurrentItem();
      String newCaption = activity.captionView.getText().toString();
      activity.attachments.get(currentItem).caption = newCaption;
    }
  }

  @Override
  public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

  }

  @Override
  public void afterTextChanged(Editable editable) {

  }
}
