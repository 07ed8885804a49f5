/*
 * Reply preview for a link: the body shows the link's preview text, and hideImage loads the link's
 * image URL into the image view through the image-loader singleton.
 */
package app.chat.reply;

import unique.packagename.events.data.LinkEventData;
import unique.packagename.util.imageloader.AppImageLoader;

public class LinkReplayEntry extends ReplayEntry {
    @Override
    public void bindText(ViewHolder holder) {
        LinkEventData linkData = (LinkEventData) holder.eventData;

        holder.bodyView.setText(linkData.getPreviewText());
    }

    @Override
    public void hideImage(ViewHolder holder) {
        LinkEventData linkData = (LinkEventData) holder.eventData;
        AppImageLoader.getInstance().displayImage(linkData.getImageUrl(), holder.imageView, AppImageLoader.listOptions);
    }
}
