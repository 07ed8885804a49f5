/*
 * Reply preview for an image: the body gets the attachment label, and hideImage loads the event's
 * thumbnail into the image view with the shared list options.
 */
package app.chat.reply;

import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.util.imageloader.AppImageLoader;

import app.util3.AttachmentType;

public class ImageReplayEntry extends ReplayEntry {
    @Override
    public void bindText(ViewHolder holder) {
        holder.bodyView.setText(AttachmentType.getAttachmentLabel(holder.bodyView.getContext(), 2));
    }

    @Override
    public void hideImage(ViewHolder holder) {
        String thumbnailUri = ((ImageAttachmentEventData) holder.eventData).getThumbnailUri();
        holder.imageLoader.displayImage(thumbnailUri, holder.imageView, AppImageLoader.listOptions);
    }
}
