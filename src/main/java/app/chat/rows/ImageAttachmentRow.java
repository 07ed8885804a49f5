/*
 * Renders a photo message in a chat thread. newView inflates the row, gives the thumbnail a border
 * and size, and caches the views in a ViewHolder. bindView loads the thumbnail or re-saves an idle
 * transfer, drives the progress ring from the ProgressTracker passed as owner, and shows the
 * caption. The tracker is state shared by every row bound with it: bindView reads and removes each
 * event's Progress and marks events active while the completion fade runs. openEntry starts the
 * attachment viewer.
 */
package app.chat.rows;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.netlive.pbx.R;

import app.chat.ui.HtmlUtils;
import app.chat.ui.SmileyMatch;
import app.messages.entry.lifecycle.Destroyable;
import app.util.AppUtils;
import app.util.StringBuilders;
import unique.packagename.attachement.Progress;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.RoundedImageView;

/**
 * Row for photo attachments: a square thumbnail (three quarters of the screen width), the
 * transfer progress ring, and the caption (data5). Tapping opens the attachment viewer.
 */
public class ImageAttachmentRow extends EventEntryRenderer {

    /**
     * bindView reads transfer progress from this tracker.
     */
    @Override
    public Destroyable getDestroyable() {
        // Each call returns a new tracker, so only rows bound with the same returned instance as
        // owner share progress.
        return new ProgressTracker();
    }

    @Override
    public EntryViewHolder createHolder(Destroyable owner) {
        return new ViewHolder(owner);
    }

    public static class ViewHolder extends EntryViewHolder {
        public RoundedImageView imageView;
        public TextView captionView;
        public DonutProgress progressView;
        public ProgressBar loadingBar;

        public ViewHolder(Destroyable owner) {
            super(owner);
        }
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode mode, Destroyable owner) {
        View v = inflateRow(inflater, cursor, R.layout.message_image_item, mode, owner);
        ViewHolder vh = (ViewHolder) v.getTag();
        vh.imageView = (RoundedImageView) v.findViewById(R.id.image);
        vh.captionView = (TextView) v.findViewById(R.id.caption);
        vh.loadingBar = (ProgressBar) v.findViewById(R.id.loading);
        vh.replyContainer = (FrameLayout) v.findViewById(R.id.tiny_component);
        vh.progressView = (DonutProgress) v.findViewById(R.id.progress_uploader_downloader);

        // Corner colour follows the bubble of the message's direction (column 12 == 1: incoming).
        if (cursor.getInt(12) == 1) {
            vh.imageView.setBorder(R.color.messages_incoming_row_bg, 30);
        } else {
            vh.imageView.setBorder(R.color.messages_outgoing_row_bg, 30);
        }
        // The thumbnail is 75% of the default display's width, and the height is set to the same
        // value: on a 1080-pixel-wide screen it is 810 x 810.
        Display display = ((WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        ViewGroup.LayoutParams params = vh.imageView.getLayoutParams();
        params.width = (int) (display.getWidth() * 0.75f);
        params.height = params.width;
        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor, SmileyMatch query, Destroyable owner) {
        super.bindView(v, context, cursor, query, owner);
        ViewHolder vh = (ViewHolder) v.getTag();
        ImageAttachmentEventData event = (ImageAttachmentEventData) vh.event;

        String url = event.getThumbnailUri();
        // A non-empty thumbnail URI hides the loading bar and goes to the image loader with no
        // load listener.
        if (StringBuilders.isNotEmpty(url)) {
            vh.loadingBar.setVisibility(View.GONE);
            vh.imageLoader.displayImage(url, vh.imageView, AppImageLoader.listOptions, null);
        } else {
            // No thumbnail yet: an idle transfer is queued again.
            vh.loadingBar.setVisibility(View.VISIBLE);
            vh.imageView.setImageDrawable(null);
            // Events that are already dirty or downloaded are skipped, so only an unfinished
            // transfer has its error and timestamp cleared and saved.
            if (!event.isDownloaded() && !event.isDirty()) {
                event.errorMessage = "";
                event.processTimestamp = 0;
                event.saveToDatabase(context, false);
            }
        }

        // owner must be a ProgressTracker or null, otherwise this cast throws; with null, no
        // progress is looked up and the ring stays hidden.
        ProgressTracker tracker = (ProgressTracker) owner;
        long eventId = event.eventId;
        Progress progress = tracker == null ? null : tracker.progressMap.get(eventId);
        // With no progress entry the ring is hidden, but its animation is cleared only when no
        // completion fade is marked active for this event, so a rebind does not cut a running fade
        // short.
        if (progress == null) {
            if (tracker == null || !tracker.isActive(eventId)) {
                vh.progressView.clearAnimation();
            }
            vh.progressView.setVisibility(View.GONE);
        } else if (progress.state == Progress.State.UPDATE) {
            vh.progressView.setProgress(progress.percent);
            vh.progressView.setVisibility(View.VISIBLE);
        } else if (progress.state == Progress.State.SUCCESSFUL) {
            // A SUCCESSFUL entry is removed from the map and the event is marked active, so later
            // binds take the no-progress branch without clearing the fade. tracker is non-null
            // here because progress came from it. RemovalAnimationListener gets the renderer,
            // tracker and event id.
            vh.progressView.setProgress(progress.percent);
            vh.progressView.setVisibility(View.VISIBLE);
            tracker.progressMap.remove(eventId);
            tracker.setActive(eventId, true);
            Animation fade = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.progress);
            fade.setAnimationListener(new RemovalAnimationListener(this, tracker, eventId));
            vh.progressView.startAnimation(fade);
        } else {
            // Any other state hides the ring and clears the animation only while the event is
            // marked active.
            if (tracker.isActive(eventId)) {
                vh.progressView.clearAnimation();
            }
            vh.progressView.setVisibility(View.GONE);
        }

        // findViewById returns null when the layout has no caption view, so the caption step is
        // skipped then.
        if (vh.captionView != null) {
            String caption = event.getData("data5");
            if (!TextUtils.isEmpty(caption)) {
                highlightText(vh.captionView, AppUtils.applyMarkdownSpans(Html.fromHtml(HtmlUtils.linkify(caption))), query);
                vh.captionView.setVisibility(View.VISIBLE);
                vh.captionView.setFocusable(false);
            } else {
                vh.captionView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void openEntry(View v, Activity activity, Object owner) {
        // Like bindView, this assumes the row's event is an ImageAttachmentEventData; the viewer
        // receives it through putEventExtra.
        ViewHolder vh = (ViewHolder) v.getTag();
        Intent intent = new Intent(activity, AttachmentViewerActivity.class);
        AttachmentViewerActivity.putEventExtra(intent, (ImageAttachmentEventData) vh.event);
        activity.startActivity(intent);
    }
}
