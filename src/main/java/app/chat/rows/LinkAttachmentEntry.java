/*
 * Renders a chat row for a shared link and opens the link when the row is tapped. newView inflates
 * the link layout, keeps its child views in a LinkViewHolder set as the view's tag, and creates
 * the emoticon getter. bindView reads the row's LinkEventData from that holder and fills in the
 * host, preview image, headline, description and message text. openEntry starts a view intent for
 * the stored URL.
 */
package app.chat.rows;

import app.util.AppUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.netlive.pbx.R;

import app.chat.ui.EmoticonImageGetter;
import app.chat.ui.HtmlUtils;
import app.chat.ui.SmileyMatch;
import app.messages.entry.lifecycle.Destroyable;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.util.imageloader.AppImageLoader;

public class LinkAttachmentEntry extends EventEntryRenderer {

    /**
     * Caches the child views found once in newView, so bindView and openEntry reuse them.
     */
    public static class LinkViewHolder extends EntryViewHolder {

        public TextView headline;
        public TextView description;
        public ImageView image;
        public TextView url;
        public TextView messageBody;

        public LinkViewHolder(Destroyable lifecycle) {
            super(lifecycle);
        }

    }

    /**
     * Replaced on every newView call and shared by all rows this renderer binds; bindView passes
     * it to Html.fromHtml to supply drawables for image tags in the body.
     */
    public EmoticonImageGetter imageGetter;

    @Override
    public EntryViewHolder createHolder(Destroyable holder) {
        return new LinkViewHolder(holder);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode, Destroyable lifecycle) {
        View view = inflateRow(inflater, cursor, R.layout.link_attachment_item, viewMode, lifecycle);

        // Relies on inflateRow having tagged the view with a LinkViewHolder; any other tag makes
        // this cast throw ClassCastException.
        LinkViewHolder holder = (LinkViewHolder) view.getTag();

        holder.headline = (TextView) view.findViewById(R.id.headline);
        holder.description = (TextView) view.findViewById(R.id.description);
        holder.url = (TextView) view.findViewById(R.id.url);
        holder.image = (ImageView) view.findViewById(R.id.image);
        holder.messageBody = (TextView) view.findViewById(R.id.message_body);
        holder.replyContainer = (FrameLayout) view.findViewById(R.id.tiny_component);

        // Add support for image display in html text
        imageGetter = new EmoticonImageGetter(inflater.getContext());

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor, SmileyMatch smileyMatch, Destroyable actionHandler) {
        super.bindView(view, context, cursor, smileyMatch, actionHandler);

        LinkViewHolder linkHolder = (LinkViewHolder) view.getTag();
        LinkEventData data = (LinkEventData) linkHolder.event;

        // A null or empty URL blanks the host text; otherwise only the parsed host is shown, and a
        // URL without a scheme parses with a null host.
        if (TextUtils.isEmpty(data.getUrl())) {
            linkHolder.url.setText("");
        } else {
            linkHolder.url.setText(Uri.parse(data.getUrl()).getHost());
        }

        // Visibility is set on both branches, so a view bound again never keeps the state left by
        // its previous event; GONE also frees the image's space.
        if (TextUtils.isEmpty(data.getImageUrl())) {
            linkHolder.image.setVisibility(View.GONE);
        } else {
            linkHolder.image.setVisibility(View.VISIBLE);
            AppImageLoader.getInstance().displayImage(data.getImageUrl(), linkHolder.image);
        }

        // Without a title the headline falls back to the full URL.
        if (TextUtils.isEmpty(data.getTitle())) {
            linkHolder.headline.setText(data.getUrl());
        } else {
            linkHolder.headline.setText(data.getTitle());
        }
        linkHolder.description.setText(data.getData("data4"));

        // The preview text is linkified first and then parsed as HTML, and markdown spans are
        // applied to the parsed result before highlightText receives it with smileyMatch.
        Spanned body = Html.fromHtml(HtmlUtils.linkify(((LinkEventData) linkHolder.event).getPreviewText()), imageGetter, null);
        CharSequence cited = AppUtils.applyMarkdownSpans(body);
        highlightText(linkHolder.messageBody, cited, smileyMatch);

        // Dirty or failed events are left alone here, so a stored error is not cleared just by
        // showing the row.
        if (TextUtils.isEmpty(data.getTitle()) && !data.isDirty() && !data.hasError()) {
            // Metadata is missing, reset and save so it is processed again
            data.errorMessage = "";
            data.processTimestamp = 0;
            data.saveToDatabase(context, false);
        }
    }

    @Override
    public void openEntry(final View view, Activity activity, Object actionHandler) {
        LinkViewHolder holder = (LinkViewHolder) view.getTag();
        LinkEventData metainfo = (LinkEventData) holder.event;
        String url = metainfo.getUrl();
        // An empty URL makes the tap do nothing.
        if (!TextUtils.isEmpty(url)) {
            // URLs that already start with "http://" or "https://" are opened unchanged.
            if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
                url = app.util.StringBuilders.concat("http://", url);
            }
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

}
