/*
 * Reply preview for a video attachment: the body shows the attachment label plus the duration in
 * parentheses, and hideImage loads the video thumbnail into the image view with the shared list
 * options.
 */
package app.chat.reply;

import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.util.imageloader.AppImageLoader;

import app.util3.AttachmentType;
import app.util3.DateUtils2;

public class VideoReplayEntry extends ReplayEntry {
    @Override
    public void bindText(ViewHolder holder) {
        StringBuilder builder = new StringBuilder().append(AttachmentType.getAttachmentLabel(holder.bodyView.getContext(), 3));
        int videoDuration = ((VideoAttachmentEventData) holder.eventData).getDuration();
        // Only a positive duration is appended; zero gives the bare label.
        String durString = videoDuration > 0 ? " (" + DateUtils2.formatDuration(videoDuration) + ")" : "";

        builder.append(durString);

        String text = builder.toString();
        holder.bodyView.setText(text);

    }

    @Override
    public void hideImage(ViewHolder holder) {
        String thumbnailUri = ((VideoAttachmentEventData) holder.eventData).getThumbnailUri();
        holder.imageLoader.displayImage(thumbnailUri, holder.imageView, AppImageLoader.listOptions);
    }
}
