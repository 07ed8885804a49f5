/*
 * Syncs the activity's editing controls with the selected page and refreshes the options menu. It
 * shows the crop bar only for a mediaType 2 page whose view is found by its tag, and hides it
 * otherwise. It then loads the selected attachment's caption into the caption field.
 */
package app.attachment.ui;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.isseiaoki.simplecropview.CropImageView;
import com.netlive.pbx.R;

import unique.packagename.features.attachment.MultiAttachmentsActivity;

public class PageChangeListener implements ViewPager.OnPageChangeListener {

  public final MultiAttachmentsActivity activity;

  public PageChangeListener(MultiAttachmentsActivity activity){
    this.activity = activity;
  }

  @Override
  public void onPageScrolled(int i, float v, int i1) {    }

  @Override
  public void onPageSelected(int position) {
    activity.invalidateOptionsMenu();
    if (activity.attachments.get(
            activity.viewPager.getCurrentItem()).mediaType == 2) {
      View itemView = activity.viewPager.findViewWithTag(
              "PagerAdapterItem" + activity.viewPager.getCurrentItem());

      // If the image page's view is not found, the crop bar keeps its previous visibility.
      if (itemView != null) {
        CropImageView imageView = (CropImageView) itemView.findViewById(
                R.id.image);
        activity.cropBar.setVisibility(android.view.View.VISIBLE);
      }
    } else {
      activity.cropBar.setVisibility(android.view.View.GONE);
    }
    // Setting the text also fires CaptionWatcher, which writes it back as the current page's
    // caption.
    activity.captionView.setText(activity.attachments.get(position).caption);
  }

  @Override
  public void onPageScrollStateChanged(int i) {    }
}
