/*
 * Renders video attachment messages as a square thumbnail with a duration, an optional caption,
 * transfer progress and a play button, and opens the video when tapped. getDestroyable supplies a
 * ProgressTracker, which bindView uses as its host. The tracker's progress entries, keyed by event
 * id, decide whether the progress ring and the play button show, and a finished entry is removed
 * and animated out once. openEntry plays a readable local file in an external player through a
 * FileProvider URI, and otherwise opens AttachmentViewerActivity for the event.
 */
package app.chat.rows;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.netlive.pbx.R;

import java.io.File;

import app.messages.entry.lifecycle.Destroyable;
import app.chat.ui.HtmlUtils;
import app.chat.ui.SmileyMatch;
import app.util.AppUtils;
import app.util3.DateUtils2;
import app.util.StringBuilders;
import unique.packagename.attachement.Progress;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.RoundedImageView;

/**
 * Row for video attachment messages.
 */
public class VideoAttachmentRow extends EventEntryRenderer {


    @Override
    public Destroyable getDestroyable() {
        // Each call returns a new tracker. bindView casts its host to ProgressTracker, so the host
        // passed there must be one of these.
        return new ProgressTracker();
    }

    @Override
    public EntryViewHolder createHolder(Destroyable hostAdapter) {
        return new ViewHolder(hostAdapter);
    }

    public static class ViewHolder extends EntryViewHolder {
        public RoundedImageView avatar;
        public TextView durationView;
        public TextView captionView;
        public DonutProgress progressView;
        public View playButton;

        public ViewHolder(Destroyable renderer) {
            super(renderer);
        }

        public ProgressBar loadingBar;
    }

    /**
     * Inflates the video row and fills its view holder.
     */
    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode mode, Destroyable host) {
        final View v = inflateRow(inflater, cursor, R.layout.message_video_item, mode, host);

        final ViewHolder vh = (ViewHolder) v.getTag();
        vh.avatar = (RoundedImageView) v.findViewById(R.id.video_image);
        vh.durationView = (TextView) v.findViewById(R.id.video_duration);
        vh.captionView = (TextView) v.findViewById(R.id.caption);

        // 1 marks an incoming message
        final int in = cursor.getInt(12);
        if (in == 1) {
            vh.avatar.setBorder(R.color.messages_incoming_row_bg, 30);
        } else {
            vh.avatar.setBorder(R.color.messages_outgoing_row_bg, 30);
        }

        final ImageView v2 = vh.avatar;
        final Display display = ((WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        ViewGroup.LayoutParams params = v2.getLayoutParams();
        // The thumbnail is a square three quarters of the display width. A display 1080 pixels
        // wide gives 810 by 810.
        params.width = (int) (display.getWidth() * 0.75f);
        params.height = params.width;

        vh.loadingBar = (ProgressBar) v.findViewById(R.id.loading);
        vh.replyContainer = (FrameLayout) v.findViewById(R.id.tiny_component);
        vh.progressView = (DonutProgress) v.findViewById(R.id.progress_uploader_downloader);
        vh.playButton = v.findViewById(R.id.video_play);

        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor, SmileyMatch smileyMatch, Destroyable host) {
        super.bindView(v, context, cursor, smileyMatch, host);
        final ViewHolder vh = (ViewHolder)v.getTag();
        // The event must be a VideoAttachmentEventData, which the assignment in openEntry shows is
        // a subtype of ImageAttachmentEventData.
        ImageAttachmentEventData event = (ImageAttachmentEventData) vh.event;

        final String url = event.getThumbnailUri();
        boolean showThumb;
        if (showThumb = StringBuilders.isNotEmpty(url)) {
            vh.imageLoader.displayImage(url, vh.avatar, AppImageLoader.listOptions, null);
        } else if (!event.isDownloaded() && !event.isDirty()) {
            event.errorMessage = "";
            event.processTimestamp = 0;
            event.saveToDatabase(context, false);
        }
        final int duration = ((VideoAttachmentEventData) vh.event).getDuration();
        final String durationStr = duration > 0 ? DateUtils2.formatDuration(duration) : "";
        vh.durationView.setText(durationStr);

        ProgressTracker progressTracker = (ProgressTracker)host;
        long eventId = vh.event.eventId;
        Progress inProgress = progressTracker.progressMap.get(eventId);
        // With no entry, the ring is hidden, and a running animation is cleared only when the
        // event is not marked active.
        if (inProgress == null) {
            if (!progressTracker.isActive(vh.event.eventId)) {
                vh.progressView.clearAnimation();
            }
            vh.progressView.setVisibility(View.GONE);
        } else if (inProgress.state == Progress.State.UPDATE) {
            vh.progressView.setProgress(inProgress.percent);
            vh.progressView.setVisibility(View.VISIBLE);
        } else if (inProgress.state == Progress.State.SUCCESSFUL) {
            vh.progressView.setProgress(inProgress.percent);
            vh.progressView.setVisibility(View.VISIBLE);
            final long eventId1 = vh.event.eventId;
            progressTracker.progressMap.remove(eventId1);
            progressTracker.setActive(vh.event.eventId, true);
            final long eventId2 = vh.event.eventId;
            final Animation progressAni = AnimationUtils.loadAnimation(vh.progressView.getContext().getApplicationContext(), R.anim.progress);
            progressAni.setAnimationListener(new RemovalAnimationListener(this, progressTracker, eventId2));
            vh.progressView.startAnimation(progressAni);
        } else {
            // Any other state hides the ring, and the animation is cleared when the event is
            // marked active.
            if (progressTracker.isActive(vh.event.eventId)) {
                vh.progressView.clearAnimation();
            }
            vh.progressView.setVisibility(View.GONE);
        }
        // The play button is hidden only while a transfer is updating.
        if (inProgress == null) {
            vh.playButton.setVisibility(View.VISIBLE);
        } else if (inProgress.state == Progress.State.UPDATE) {
            vh.playButton.setVisibility(View.GONE);
        } else {
            vh.playButton.setVisibility(View.VISIBLE);
        }

        if (vh.captionView != null) {
            String caption = ((VideoAttachmentEventData) vh.event).getCaption();
            if (!TextUtils.isEmpty(caption)) {
                // Links are turned into HTML, which is parsed, given markdown spans and
                // highlighted with the holder's highlight before display.
                String text = HtmlUtils.linkify(caption);
                Spanned html = Html.fromHtml(text);
                highlightText(vh.captionView, AppUtils.applyMarkdownSpans(html), vh.highlight);
                vh.captionView.setVisibility(View.VISIBLE);
                // The caption is made non-focusable so it does not take focus within the row.
                vh.captionView.setFocusable(false);
            } else {
                vh.captionView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void openEntry(View v, Activity activity, Object arg) {
        ViewHolder vh = (ViewHolder) v.getTag();
        ImageAttachmentEventData event = (VideoAttachmentEventData) vh.event;
        final File f = new File(event.getFilePath());

        if (f.exists() && f.canRead()) {
            // getUriForFile needs this authority to match a FileProvider the app declares, and it
            // throws IllegalArgumentException for a file outside that provider's configured paths.
            final Uri uri = FileProvider.getUriForFile(activity, "com.netlive.pbx.provider", f);
            final Intent intent2 = new Intent("android.intent.action.VIEW");
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The type is always video/mp4 whatever the file is, and the read grant lets the
            // receiving player open the content URI.
            intent2.setDataAndType(uri, "video/mp4");
            intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // A readable file plays in the external player; otherwise the viewer opens (and
            // fetches it).
            activity.startActivity(intent2);
        } else {
            Intent intent = new Intent(activity, AttachmentViewerActivity.class);
            AttachmentViewerActivity.putEventExtra(intent, event);
            activity.startActivity(intent);
        }
    }
}
