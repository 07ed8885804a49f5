/*
 * Applies the crop on the current page. The cropped bitmap replaces the displayed image and is
 * written over the attachment's file through the activity's saveBitmap. Crop mode and the crop bar
 * are then turned off.
 */
package app.attachment.ui;

import android.graphics.Bitmap;
import android.view.View;

import com.isseiaoki.simplecropview.CropImageView;
import com.netlive.pbx.R;

import unique.packagename.features.attachment.MultiAttachmentsActivity;

public class CropConfirmListener implements View.OnClickListener {

  public final MultiAttachmentsActivity activity;

  public CropConfirmListener(MultiAttachmentsActivity activity){
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    View itemView = activity.viewPager.findViewWithTag(
            "PagerAdapterItem" + activity.viewPager.getCurrentItem());
    if (itemView != null) {
      // The cast assumes the current page was built from the image layout, whose image view is a
      // CropImageView.
      CropImageView imageView = (CropImageView) itemView.findViewById(
              R.id.image);
      Bitmap cropped = imageView.getCroppedBitmap();
      imageView.setImageBitmap(cropped);
      activity.saveBitmap(activity.attachments.get(activity.viewPager.getCurrentItem()).fileUri,cropped);
      imageView.setCropEnabled(false);
      activity.cropBar.setVisibility(android.view.View.GONE);
    }
  }

}
