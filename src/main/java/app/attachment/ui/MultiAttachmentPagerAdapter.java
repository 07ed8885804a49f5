/*
 * Builds one pager page per local attachment. mediaType 2 gets a cropping image view; any other
 * value gets a video view that starts playing and gains playback controls once prepared. Each page
 * is tagged "PagerAdapterItem" plus its position, so the crop listeners and PageChangeListener can
 * find it again. Because getItemPosition always returns POSITION_NONE, setAttachments rebuilds
 * every page.
 */
package app.attachment.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;

import com.isseiaoki.simplecropview.CropImageView;
import com.netlive.pbx.R;

import java.util.ArrayList;

import unique.packagename.features.attachment.MultiAttachmentModel;
import unique.packagename.util.imageloader.AppImageLoader;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * This adapter is used to display a list of locally stored attachments
 */
public class MultiAttachmentPagerAdapter extends PagerAdapter {

    /* Attachments to be loaded */
    public ArrayList<MultiAttachmentModel> attachments;
    public final LayoutInflater inflater;
    public final Context context;
    /*
     * Constructor: keep the attachments and get layout inflater
     */
    public MultiAttachmentPagerAdapter(Context ctx, ArrayList<MultiAttachmentModel> attachments) {
        this.attachments = attachments;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context = ctx;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return attachments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Reloads the image of an already built page from its file path, after clearing whatever the
     * image loader cached for that path.
     */
    public void loadImage(View itemView, int position) {
        ImageLoader imageLoader = AppImageLoader.getInstance();
        CropImageView imageView = (CropImageView) itemView.findViewById(
                R.id.image);
        String uriPath = attachments.get(position).fileUri.getPath();
        AppImageLoader.getInstance().deleteCachedPhoto(uriPath);
        imageLoader.displayImage(uriPath, imageView);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView;
        if (attachments.get(position).mediaType == 2) {
            itemView = inflater.inflate(R.layout.multi_attachment_pager_image_item, container,
                    false);
            CropImageView imageView = (CropImageView) itemView.findViewById(
                    R.id.image);
            // Pages start with cropping off in free mode; CropCancelListener and
            // CropConfirmListener switch it off again after a crop.
            imageView.setCropEnabled(false);
            imageView.setCropMode(CropImageView.CropMode.FREE);
            AppImageLoader.getInstance().displayImage(attachments.get(position).fileUri.getPath(),
                    imageView);
        } else {
            itemView = inflater.inflate(R.layout.multi_attachment_pager_video_item, container,
                    false);
            final VideoView videoView = (VideoView) itemView.findViewById(R.id.video);
            videoView.setVideoPath(attachments.get(position).fileUri.getPath());
            // Playback seeks 100 ms in and starts at once, and the view stays on top in z-order
            // until the player is prepared.
            videoView.seekTo(100);
            videoView.setZOrderOnTop(true);
            videoView.start();
            videoView.requestFocus();
            videoView.performClick();
            final View finalItemView = itemView;
            // Once prepared, the view drops back in z-order and a hidden MediaController is
            // attached. Tapping the page then restarts from 0 and shows the controls.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    videoView.setZOrderOnTop(false);
                    final MediaController mediaController = new MediaController(context);
                    mediaController.setMediaPlayer(videoView);
                    mediaController.hide();
                    videoView.setMediaController(mediaController);
                    finalItemView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                                        videoView.seekTo(0);
                                        mediaController.show();
                    }
                                });
                }
            });
        }

        // add the slider to the view group
        container.addView(itemView);
        // The tag must match the "PagerAdapterItem" plus index lookups in the crop listeners and
        // PageChangeListener; otherwise they find no page and do nothing.
        itemView.setTag("PagerAdapterItem" + position);
        return itemView;
    }

    public void setAttachments(ArrayList<MultiAttachmentModel> attachments) {
        this.attachments = attachments;
        notifyDataSetChanged();
    }
}
