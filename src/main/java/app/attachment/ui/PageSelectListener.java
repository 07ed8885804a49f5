/*
 * Tapping a thumbnail moves the pager to the position captured when the thumbnail was bound; the
 * adapter's listener must be a PagerNavigatorImpl for the cast to work.
 */
package app.attachment.ui;

import android.view.View;

public class PageSelectListener implements View.OnClickListener {
  public final AttachmentThumbAdapter navigator;
  public final int position;

  public PageSelectListener(AttachmentThumbAdapter navigator, int position){
    this.navigator = navigator;
    this.position = position;
  }

  @Override
  public void onClick(View v) {
    ((PagerNavigatorImpl) navigator.listener).activity.viewPager.setCurrentItem(position);
  }
}
