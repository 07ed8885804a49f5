/*
 * Seeds the chat database with three received attachment events from one peer: a video not yet on
 * disk, a PDF written to its attachment path, and a link. It then opens the chat and taps each row
 * to see which activity it starts. Rows are found by the type of view holder the adapter tags on a
 * freshly made view, so the search does not depend on which rows are on screen. Before the taps, a
 * progress event posted for the video is checked on that row's ring.
 */
package app.chat.rows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat.ui.BaseMessagesFragment;
import unique.packagename.TestSupport;
import unique.packagename.attachement.Progress;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.util.StorageUtils;

/** Job 4.9: tapping received attachments in the chat opens them. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentRowsTest {

    /**
     * Also used by the download test in this package, which saves its own event for this peer
     * through received.
     */
    static final SipUri PEER = SipUri.parse("sip:4431@pbx.example");

    /**
     * Stamps the event with the peer's user part and the given time and saves it; the same type
     * and direction pair is set by the other row tests in this package before they save.
     */
    static void received(EventData event, long timestamp) {
        event.number = PEER.getUser();
        event.timestamp = timestamp;
        event.type = 3;
        event.direction = 1;
        event.saveFinal(RuntimeEnvironment.getApplication());
    }

    /** The list position of the row whose holder is of the given type (its view made by the adapter). */
    static int row(ListView list, Class<?> holder) {
        // The adapter may not hold the row yet when the chat opens, so this polls until find
        // succeeds and then repeats the search to return the position.
        TestSupport.await(() -> find(list, holder) >= 0);
        return find(list, holder);
    }

    /**
     * Makes a new view for every position with nothing to recycle and checks its tag, so rows off
     * screen count too; returns the first match, or -1 when none matches.
     */
    static int find(ListView list, Class<?> holder) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (holder.isInstance(list.getAdapter().getView(i, null, list).getTag())) return i;
        }
        return -1;
    }

    /**
     * Builds a fresh view for the position and clicks it as the list would; the result is the next
     * activity the chat started, null if the click started none.
     */
    static Intent tap(MessagesFragmentActivity chat, ListView list, int position) {
        View view = list.getAdapter().getView(position, null, list);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        return shadowOf(chat).getNextStartedActivity();
    }

    @Test
    public void videoFileAndLinkRowsOpen() throws Exception {
        TestSupport.signIn();
        // The events are spaced a second apart, at 3000, 2000 and 1000 ms before now, so each has
        // a timestamp of its own.
        long now = System.currentTimeMillis();
        VideoAttachmentEventData video = new VideoAttachmentEventData(PEER.toFormattedUri(), now, 1, "");
        video.putData("data1", "vid1");
        video.putData("data3", ".mp4");
        received(video, now - 3000);
        FileEventData file = new FileEventData();
        file.subType = 6;
        file.putData("data1", "doc1");
        file.putData("data3", ".pdf");
        file.putData("data5", "report.pdf");
        file.putData("data6", "application/pdf");
        received(file, now - 2000);
        // The PDF bytes go to the path the saved event itself reports, so the file row finds its
        // attachment already downloaded.
        File onDisk = new File(file.getAttachmentUri());
        onDisk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(onDisk)) {
            out.write("%PDF-1.4".getBytes());
        }
        received(new LinkEventData(PEER.toFormattedUri(), now, 1, "see example.com/page"), now - 1000);

        MessagesFragmentActivity chat = Robolectric.buildActivity(MessagesFragmentActivity.class,
                MessagesFragmentActivity.createIntent(RuntimeEnvironment.getApplication(), PEER, null)).setup().get();
        BaseMessagesFragment fragment = null;
        for (Fragment f : chat.getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseMessagesFragment) fragment = (BaseMessagesFragment) f;
        }
        ListView list = fragment.getListView();

        // the video's download progress shows on its row in the DonutProgress ring
        int videoRow = row(list, VideoAttachmentRow.ViewHolder.class);
        // The progress event is built for the event instance the video row holds, taken from a
        // freshly made view.
        EventData shown = ((VideoAttachmentRow.ViewHolder) list.getAdapter().getView(videoRow, null, list).getTag()).event;
        // 512 of 1024 bytes is the 50 percent expected on the ring below.
        Progress.create(Progress.AttachmentSizeType.FULL, shown, 512, 1024).postEvent();
        // Runs the main looper so the posted progress reaches the list before the row is made
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        VideoAttachmentRow.ViewHolder progressRow =
                (VideoAttachmentRow.ViewHolder) list.getAdapter().getView(videoRow, null, list).getTag();
        assertEquals(View.VISIBLE, progressRow.progressView.getVisibility());
        assertEquals(50f, progressRow.progressView.getProgress(), 0f);
        assertEquals(View.GONE, progressRow.playButton.getVisibility());

        // not downloaded yet: the viewer opens (and fetches it)
        Intent viewer = tap(chat, list, videoRow);
        assertEquals(AttachmentViewerActivity.class.getName(), viewer.getComponent().getClassName());

        // The file row, with its PDF on disk, opens it for viewing through a content uri from the
        // app's file provider, typed by the stored mime type, with read access granted to the
        // viewer.
        Intent view = tap(chat, list, row(list, FileEntryRenderer.FileViewHolder.class));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.netlive.pbx.provider", view.getData().getAuthority());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The link text carries no scheme; the browser intent gets it with http prefixed.
        Intent browser = tap(chat, list, row(list, LinkAttachmentEntry.LinkViewHolder.class));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/page", browser.getDataString());
    }
}
