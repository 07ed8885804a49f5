/*
 * Renders a gallery-style chat row for a shared link from its LinkEventData. newView inflates the
 * gallery layout and caches the headline, description, host and image views in a
 * LinkGalleryViewHolder set as the view's tag. bindView fills those views from the holder's event
 * and saves back rows that have no title and are neither dirty nor in error, with their error and
 * process time cleared.
 */
package app.chat.rows;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netlive.pbx.R;

import app.chat.ui.SmileyMatch;
import app.messages.entry.lifecycle.Destroyable;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.util.imageloader.AppImageLoader;

public class LinkGalleryEntry extends EventEntryRenderer {

    /**
     * Child views are looked up once in newView; bindView reads the holder's event field as
     * LinkEventData.
     */
    public static class LinkGalleryViewHolder extends EntryViewHolder {

        public ImageView image;
        public TextView headline;
        public TextView description;
        public TextView url;

        public LinkGalleryViewHolder(Destroyable lifecycle) {
            super(lifecycle);
        }
    }

    @Override
    public EntryViewHolder createHolder(Destroyable holder) {
        return new LinkGalleryViewHolder(holder);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode, Destroyable lifecycle) {
        View view = inflateRow(inflater, cursor, R.layout.link_gallery_attachment_item, viewMode, lifecycle);

        // Relies on inflateRow having tagged the view with a LinkGalleryViewHolder; any other tag
        // makes this cast throw ClassCastException.
        LinkGalleryViewHolder holder = (LinkGalleryViewHolder) view.getTag();

        holder.headline = (TextView) view.findViewById(R.id.headline);
        holder.description = (TextView) view.findViewById(R.id.description);
        holder.url = (TextView) view.findViewById(R.id.url);
        holder.image = (ImageView) view.findViewById(R.id.image);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor, SmileyMatch smileyMatch, Destroyable actionHandler) {
        super.bindView(view, context, cursor, smileyMatch, actionHandler);

        LinkGalleryViewHolder linkHolder = (LinkGalleryViewHolder) view.getTag();
        LinkEventData data = (LinkEventData) linkHolder.event;

        // A null or empty URL blanks the host text; otherwise only the parsed host is shown.
        if (TextUtils.isEmpty(data.getUrl())) {
            linkHolder.url.setText("");
        } else {
            linkHolder.url.setText(Uri.parse(data.getUrl()).getHost());
        }

        // Visibility is set on both branches, so a rebound view drops the state left by its
        // previous event, and GONE frees the image's space.
        if (TextUtils.isEmpty(data.getImageUrl())) {
            linkHolder.image.setVisibility(View.GONE);
        } else {
            linkHolder.image.setVisibility(View.VISIBLE);
            AppImageLoader.getInstance().displayImage(data.getImageUrl(), linkHolder.image);
        }

        // A missing title shows the raw URL as the headline.
        if (TextUtils.isEmpty(data.getTitle())) {
            linkHolder.headline.setText(data.getUrl());
        } else {
            linkHolder.headline.setText(data.getTitle());
        }
        linkHolder.description.setText(data.getData("data4"));

        // The dirty and error checks keep this from resetting events that are pending or have
        // failed.
        if (TextUtils.isEmpty(data.getTitle()) && !data.isDirty() && !data.hasError()) {
            // Metadata is missing, reset and save so it is processed again
            data.errorMessage = "";
            data.processTimestamp = 0;
            data.saveToDatabase(context, false);
        }
    }

}
