/*
 * Renders a shared-location message. newView inflates the row and caches the map image and title
 * views. bindView asks the event for a square static-map URL of THUMB_SIZE and loads it, then
 * shows or hides the title. openEntry starts MapActivity with one marker. Both bindView and
 * openEntry parse coordinates from the event and treat NumberFormatException as bad data: the
 * thumbnail is cleared, or the tap does nothing.
 */
package app.chat.rows;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.netlive.pbx.R;

import java.util.ArrayList;

import app.chat.ui.SmileyMatch;
import app.map.places.MarkerData;
import app.messages.entry.lifecycle.Destroyable;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.features.geolocation.MapActivity;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Row for location messages: a static-map thumbnail of the shared place and its title. Tapping
 * opens MapActivity showing the received marker.
 */
public class LocationAttachmentRow extends EventEntryRenderer {
    private static final String TAG = "LocationAttachmentRow";
    /** Thumbnail size requested from the static map service, in pixels. */
    public static final int THUMB_SIZE = 300;
    /**
     * Zoom level sent to MapActivity as intent_zoom when the row is opened.
     */
    public static final float MARKER_ZOOM = 15f;

    @Override
    public EntryViewHolder createHolder(Destroyable owner) {
        return new ViewHolder(owner);
    }

    public static class ViewHolder extends EntryViewHolder {
        public ImageView mapView;
        public TextView titleView;

        public ViewHolder(Destroyable owner) {
            super(owner);
        }
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode mode, Destroyable owner) {
        View v = inflateRow(inflater, cursor, R.layout.message_location_item, mode, owner);
        ViewHolder vh = (ViewHolder) v.getTag();
        vh.mapView = (ImageView) v.findViewById(R.id.image);
        vh.titleView = (TextView) v.findViewById(R.id.description);
        vh.replyContainer = (FrameLayout) v.findViewById(R.id.tiny_component);
        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor, SmileyMatch query, Destroyable owner) {
        super.bindView(v, context, cursor, query, owner);
        ViewHolder vh = (ViewHolder) v.getTag();
        LocationEventData event = (LocationEventData) vh.event;
        try {
            // The coordinate getters can throw NumberFormatException. Clearing the image then
            // keeps a reused row from still showing another message's map.
            String url = event.getMapThumbnailUrl(event.getLatitude(), event.getLongitude(), THUMB_SIZE, THUMB_SIZE);
            vh.imageLoader.displayImage(url, vh.mapView, AppImageLoader.listOptions);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Could not parse coordinates", e);
            vh.mapView.setImageDrawable(null);
        }
        String title = event.getLocationTitle();
        // A null or empty title hides the view so no blank line remains; otherwise the title is
        // highlighted for the search query.
        if (TextUtils.isEmpty(title)) {
            vh.titleView.setVisibility(View.GONE);
        } else {
            highlightText(vh.titleView, title, query);
            vh.titleView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void openEntry(View v, Activity activity, Object owner) {
        ViewHolder vh = (ViewHolder) v.getTag();
        LocationEventData event = (LocationEventData) vh.event;
        try {
            // The marker list is built inside the try, so a coordinate parse failure skips
            // starting the activity entirely.
            ArrayList<MarkerData> markers = new ArrayList<>();
            // Longitude is passed first, then latitude, the reverse of the getMapThumbnailUrl call
            // in bindView; keep this order in step with MarkerData's parameters.
            markers.add(new MarkerData(event.getLongitude(), event.getLatitude(), event.getLocationTitle()));
            Intent intent = new Intent(activity, MapActivity.class);
            intent.putExtra("intent_markers", false);
            intent.putExtra("intent_received_markers", markers);
            intent.putExtra("intent_zoom", MARKER_ZOOM);
            activity.startActivity(intent);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Could not parse coordinates", e);
        }
    }
}
