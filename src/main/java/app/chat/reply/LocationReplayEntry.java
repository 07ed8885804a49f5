/*
 * Reply preview for a shared location. The body shows the attachment label, and the image view
 * shows a 300 by 300 map thumbnail built from the event's latitude and longitude.
 */
package app.chat.reply;

import android.util.Log;
import android.view.View;

import unique.packagename.events.data.LocationEventData;

import app.util3.AttachmentType;

public class LocationReplayEntry extends ReplayEntry {
    @Override
    public void bindText(ViewHolder holder) {
        holder.bodyView.setText(AttachmentType.getAttachmentLabel(holder.bodyView.getContext(), 1));
    }

    @Override
    public void hideImage(ViewHolder holder) {

        try {
            LocationEventData locationData = (LocationEventData) holder.eventData;
            String thumbnailUri = locationData.getMapThumbnailUrl(locationData.getLatitude(), locationData.getLongitude(), 300, 300);
            holder.imageLoader.displayImage(thumbnailUri, holder.imageView);
        } catch (NumberFormatException nfe) {
            Log.w("LocationTinyEventEntry", "Could not parse doubles", nfe);
        }
        holder.imageView.setVisibility(View.VISIBLE);
    }
}
