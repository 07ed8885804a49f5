/*
 * Pages through attachment events read from a cursor, showing each event in an image or video
 * viewer and tracking download progress per event id. The pages repeat the cursor rows, and every
 * index is mapped back to a row with a modulo. acceptProgress filters incoming Progress reports
 * into progressMap, and updateProgressViews reads that map while pages are built. Because
 * getItemPosition always answers POSITION_NONE, any notifyDataSetChanged rebuilds every page and
 * redraws its progress views from the map.
 */
package app.attachment.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import app.attachment.AttachmentProgressReport;

import com.netlive.pbx.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.util.HashMap;

import unique.packagename.attachement.Progress;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.util.imageloader.AppImageLoader;

import app.util.StringBuilders;

public class CursorPagerAdapter extends PagerAdapter {

  public LayoutInflater inflater;
  public AppImageLoader imageLoader = AppImageLoader.getInstance();
  public Cursor cursor;
  /**
   * Holds the latest accepted report per event id. updateProgressViews also seeds it with an
   * UNKNOWN full-size placeholder, which acceptProgress then treats as the current report.
   */
  public HashMap<Long, Progress> progressMap = new HashMap<Long, Progress>();
  public Context context;

  public CursorPagerAdapter(Context ctx, Cursor cursor) {
    this.cursor = cursor;
    this.context = ctx;
    inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
    // There are five pages per row: 3 rows give 15 pages, and page 7 shows row 7 % 3 = 1. An empty
    // cursor gives no pages at all.
    return cursor.getCount() * 5;
  }

  @Override
  public int getItemPosition(Object object) {
    // Makes any data change drop and rebuild every page instead of keeping the old views.
    return POSITION_NONE;
  }

  /**
   * Decides whether a report is kept. Reports whose event subtype is neither 2 nor 3 are refused
   * outright. Full-size reports are stored when accepted; thumbnail reports never are.
   */
  public boolean acceptProgress(Progress report) {

    boolean accept;
	if (report.eventSubType != 2
			&& report.eventSubType != 3) {
		return false;
	}

    Progress current = progressMap.get(report.eventId);

    if (report.sizeType.equals(Progress.AttachmentSizeType.FULL)) {
      if (current == null) {
        accept = true;
      } else if (report.state.equals(Progress.State.UPDATE)) {
        int lastDownloaded = current.getDownloadedKb();
        // Update reports are throttled to steps of at least 100 KB over the stored report. With
        // 250 KB stored, 340 KB is refused, while 350 KB is accepted and becomes the new
        // reference.
        if (report.getDownloadedKb() - lastDownloaded >= 100) {
          accept = true;
        } else {
          accept = false;
        }
      } else if (!current.state.equals(Progress.State.SUCCESSFUL)) {
        accept = true;
      } else {
        accept = false;
      }

      if (accept) {
        progressMap.put(report.eventId, report);
      }
    } else {
      // Thumbs: do a progress report only if the full size report is still unknown
      if ((current != null && current.state.equals(Progress.State.UNKNOWN))
          && report.state.equals(Progress.State.SUCCESSFUL)) {
        // The thumbnail report is not stored, so the stored state stays UNKNOWN and every later
        // successful thumbnail report is accepted too.
        accept = true;
      } else {
        accept = false;
      }
    }

    return accept;
  }

  public EventData getEventData(int position) {
    EventData eventData = null;
    if (cursor.moveToPosition(position % cursor.getCount())) {
      eventData = new EventData(cursor);
    }
    return eventData;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    cursor.moveToPosition(position % cursor.getCount());
    // Column 7 selects the layout: 2 builds the zoomable image viewer, and any other value builds
    // the video viewer.
    int type = cursor.getInt(7);
    View itemView;
    /*
     * Check event type
     */
    if (type == 2) {
      itemView = inflater.inflate(R.layout.image_viewer_item, container, false);
      ImageViewTouchBase imageView = (ImageViewTouch) itemView.findViewById(R.id.image);

      imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
      ProgressBar preProgress = (ProgressBar) itemView.findViewById(R.id.empty_image_progress);
      ProgressBar progress = (ProgressBar) itemView.findViewById(R.id.progress);
      TextView progressText = (TextView) itemView.findViewById(R.id.progress_text);
      ImageAttachmentEventData data = new ImageAttachmentEventData(cursor);
      String remoteUrl = data.getRemoteUrl();
      // Without a remote URL the local file is shown, falling back to its local thumbnail, or else
      // the spinner stays on. No progress is tracked in this branch.
      if (TextUtils.isEmpty(remoteUrl)) {
        if (new File(data.getLocalPath()).exists()) {
          preProgress.setVisibility(ProgressBar.INVISIBLE);
          imageLoader.displayImage(data.getLocalPath(), imageView,
              AppImageLoader.noDiskCacheOptions);
        } else if (new File(data.getLocalThumbPath()).exists()) {
          preProgress.setVisibility(ProgressBar.INVISIBLE);
          imageLoader.displayImage(data.getLocalThumbPath(), imageView);
        } else {
          preProgress.setVisibility(ProgressBar.VISIBLE);
        }
      } else {
        if (new File(data.getFilePath()).exists()) {
          preProgress.setVisibility(ProgressBar.INVISIBLE);
          imageLoader.displayImage(data.getFilePath(), imageView, AppImageLoader.noDiskCacheOptions);
        } else {
          if (new File(data.getThumbnailPath()).exists()) {
            preProgress.setVisibility(ProgressBar.INVISIBLE);
            imageLoader.displayImage(data.getThumbnailPath(), imageView);
          } else {
            preProgress.setVisibility(ProgressBar.VISIBLE);
          }

          // Progress is tracked only while the full file is missing, even when the thumbnail is
          // already shown.
          updateProgressViews(progress, progressText, data);
        }
      }

    } else {
      itemView = inflater.inflate(R.layout.video_viewer_item, container, false);
      ImageView image = (ImageView) itemView.findViewById(R.id.image);
      ProgressBar preProgress = (ProgressBar) itemView.findViewById(R.id.empty_image_progress);
      ProgressBar progress = (ProgressBar) itemView.findViewById(R.id.progress);
      TextView progressText = (TextView) itemView.findViewById(R.id.progress_text);
      ImageAttachmentEventData data = new VideoAttachmentEventData(cursor);
      String remoteUrl = data.getThumbnailUri();
      if (StringBuilders.isNotEmpty(remoteUrl)) {
        preProgress.setVisibility(ProgressBar.INVISIBLE);
        imageLoader.displayImage(remoteUrl, image);
      } else {
        preProgress.setVisibility(ProgressBar.VISIBLE);
      }
      File pictureFile = new File(data.getFilePath());
      if (!pictureFile.exists()) {
        updateProgressViews(progress, progressText, data);
      }
      // The listener checks the file when it is tapped, so a video downloaded after the page was
      // built still opens without a rebuild.
      image.setOnClickListener(new OpenVideoListener(this, pictureFile));
    }

    container.addView(itemView);
    return itemView;
  }

  public final void updateProgressViews(ProgressBar progress, TextView progressText,
      ImageAttachmentEventData data) {
    // The first call for an event stores an UNKNOWN full-size placeholder and shows both progress
    // views; later calls fall through to the switch.
    Progress report = progressMap.get(data.eventId);
    if (report == null) {
      // No progress report obtained yet: initialize status to unknown
      AttachmentProgressReport unknownReport = new AttachmentProgressReport(data.eventId,
          data.getType(), data.subType, data.number, data.isIncoming(),
          data.getDisplayName());
      unknownReport.state = Progress.State.UNKNOWN;
      unknownReport.sizeType = Progress.AttachmentSizeType.FULL;
      progressMap.put(data.eventId, unknownReport);
      
      progressText.setVisibility(TextView.VISIBLE);
      progress.setVisibility(ProgressBar.VISIBLE);
      // Asks for the full file once, as the rows do: the download flag is saved and the event
      // processed again at once.
      if (!data.isDownloading()) {
        data.setDownloading(true);
        data.errorMessage = "";
        data.processTimestamp = 0;
        data.saveToDatabase(context, false);
      }
      return;
    }

    // Cases are Progress.State ordinals
    switch (report.state.ordinal()) {
      // Case 0, like every ordinal without its own case, hides both views.
      case 0:
        progressText.setVisibility(TextView.GONE);
        progress.setVisibility(ProgressBar.GONE);
        break;
      case 2:
        // Transfer in progress: show the downloaded amount
        progressText.setVisibility(TextView.VISIBLE);
        progress.setVisibility(ProgressBar.VISIBLE);
        // Max and secondary progress are taken from totalBytes only while the bar's max is 0, so
        // once set they are kept.
        if (progress.getMax() == 0) {
          progress.setMax((int) report.totalBytes);
          progress.setSecondaryProgress((int) report.totalBytes);
        }
        progress.setProgress((int) report.downloadedBytes);
        
        // Both figures are in KB, so a totalBytes of 2,097,152 prints as 2048, truncated by the
        // int cast.
        progressText.setText(context.getString(R.string.progress_in_kb, report.getDownloadedKb(), (int) (report.totalBytes / 1024.0)));
        break;
      case 3:
        progressText.setVisibility(TextView.VISIBLE);
        progress.setVisibility(ProgressBar.VISIBLE);
        break;
      default:
        progressText.setVisibility(TextView.GONE);
        progress.setVisibility(ProgressBar.GONE);
        break;
    }
  }
}
