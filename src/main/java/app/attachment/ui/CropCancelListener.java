/*
 * Leaves crop mode without changing the image. It finds the current page by the tag
 * MultiAttachmentPagerAdapter sets, turns cropping off on its CropImageView and hides the crop
 * bar.
 */
package app.attachment.ui;

import android.view.View;

import com.isseiaoki.simplecropview.CropImageView;
import com.netlive.pbx.R;

import unique.packagename.features.attachment.MultiAttachmentsActivity;

public class CropCancelListener implements View.OnClickListener {
  public final MultiAttachmentsActivity activity;

  public CropCancelListener(MultiAttachmentsActivity activity){
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    View itemView = activity.viewPager.findViewWithTag(
            "PagerAdapterItem" + activity.viewPager.getCurrentItem());
    // When the current page's view is not found, nothing happens and the crop bar stays visible.
    if (itemView != null) {
      CropImageView imageView = (CropImageView) itemView.findViewById(
              R.id.image);
      imageView.setCropEnabled(false);
      activity.cropBar.setVisibility(android.view.View.GONE);
    }
  }
}
