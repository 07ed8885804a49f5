/*
 * Feeds the thumbnail strip of the attachment screen. Each position below the attachment count
 * shows that attachment's file and moves the pager to it when tapped. One extra position at the
 * end opens the add-attachment dialog. Both click handlers reach the activity by casting listener
 * to PagerNavigatorImpl, so that listener type is required. setAttachments swaps the list and
 * redraws every item.
 */
package app.attachment.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.netlive.pbx.R;

import java.util.ArrayList;

import unique.packagename.features.attachment.MultiAttachmentModel;
import unique.packagename.features.attachment.MultiAttachmentsActivity;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.util.imageloader.AppImageLoader;

import com.nostra13.universalimageloader.core.ImageLoader;

public class AttachmentThumbAdapter extends RecyclerView.Adapter {

  /**
   * Holds the single image view of multi_attachment_item, which serves both as a thumbnail and as
   * the add button.
   */
  public static class ThumbViewHolder extends RecyclerView.ViewHolder {

    public ImageView thumbImage;

    public ThumbViewHolder(View view) {
      super(view);
      thumbImage = (ImageView) view.findViewById(R.id.image);
    }

  }

  public ArrayList<MultiAttachmentModel> attachments;
  public MultiAttachmentsActivity.AttachmentListener listener;
  /**
   * Thumbnail edge length in dp; onCreateViewHolder truncates it to whole dp before converting to
   * pixels, so 56.7 gives 56 dp.
   */
  public final float thumbSize;

  public AttachmentThumbAdapter(ArrayList<MultiAttachmentModel> attachments,
      float thumbSize,
      MultiAttachmentsActivity.AttachmentListener listener) {
    this.attachments = attachments;
    this.listener = listener;
    this.thumbSize = thumbSize;
  }

  public void setAttachments(ArrayList<MultiAttachmentModel> attachments) {
    this.attachments = attachments;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    // The size of the list must be limited anyway
    int val = 1 + attachments.size();
    // The count is one slot more than the attachments, for the add button, capped at 10. With 3
    // attachments there are 4 items and the button is at position 3. With 9 there are 10 items and
    // the button is at 9. With 12 there are 10 items, all thumbnails, so the button disappears.
    if (val < 10) {
      return val;
    } else return 10;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ThumbViewHolder thumbHolder = (ThumbViewHolder) holder;
    // Load the picture
    if (position < attachments.size()) {
      ImageLoader imageLoader = AppImageLoader.getInstance();
      // Both branches set the background and the click listener because a holder is recycled
      // between thumbnail and button positions.
      thumbHolder.thumbImage.setBackgroundColor(ContextCompat.getColor(thumbHolder.thumbImage.getContext(), R.color.transparent));
      imageLoader.displayImage(attachments.get(position).fileUri.getPath(),
          thumbHolder.thumbImage);
      thumbHolder.thumbImage.setOnClickListener(new PageSelectListener(this, position));

    } else { // This is the add attachment button
      thumbHolder.thumbImage.setImageResource(R.drawable.btn_pick_1);
      thumbHolder.thumbImage.setBackgroundResource(R.drawable.frame_rounded_black_white_bg);
      thumbHolder.thumbImage.setOnClickListener(new AddAttachmentListener(this));
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.multi_attachment_item,parent,false);

    final ThumbViewHolder holder = new ThumbViewHolder(v);

    int size = MyFirebaseMessagingService.PushUtils.dpToPx(parent.getContext(),(int)thumbSize);
    // Using the same pixel size for width and height keeps every thumbnail square.
    ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(size, size);

    holder.thumbImage.setLayoutParams(lp);

    return holder;
  }
}
