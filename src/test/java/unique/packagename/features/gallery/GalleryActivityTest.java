/*
 * Stores image events for two chats, each backed by a small file in the hidden attachments folder,
 * and opens the gallery for one of them. The media tab fragment is found by type among the
 * gallery's fragments, and its grid is laid out by hand so its cells exist. Tapping the second
 * cell starts the attachment viewer, which is then built from that intent. Its menu stars and
 * deletes the shown image, and stored reloads the row to check the starred state and the deleted
 * flag. Only the deleted image's file disappears.
 */
package unique.packagename.features.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import app.ui.features.gallery.ProfileActionListener;
import com.netlive.pbx.R;
import unique.packagename.TestSupport;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.features.geolocation.MapActivityTest;
import unique.packagename.util.StorageUtils;
import unique.packagename.widget.PolicyOptionsChatFragment;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn();
        // Storage permissions are granted so the attachment folder can be read and written.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    static ImageAttachmentEventData image(String number, String name, long timestamp) throws Exception {
        File dir = new File(StorageUtils.getHiddenFilePath("attachments/"));
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Three bytes are enough because the test only checks whether the file exists.
            out.write(new byte[] {1, 2, 3});
        }
        ImageAttachmentEventData event = ImageAttachmentEventData.create(
                SipUri.parse("sip:" + number + "@pbx.example").toFormattedUri(), file.getPath());
        // uploaded: the server id names the stored file
        event.extraData.put("data1", name.substring(0, name.indexOf('.')));
        event.type = 3;
        event.timestamp = timestamp;
        event.saveToDatabase(RuntimeEnvironment.getApplication(), true);
        return event;
    }

    /** Chat options "media, links, docs": the media tab shows the chat's images; a tap opens the viewer. */
    @Test
    public void mediaTabOpensViewerWhoseMenuStarsAndDeletes() throws Exception {
        ImageAttachmentEventData older = image("4480", "older.jpg", 1000);
        ImageAttachmentEventData newer = image("4480", "newer.jpg", 2000);
        // An image in another chat must not show in this chat's gallery.
        image("4481", "other.jpg", 3000);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
                .putExtra("contactnumber", older.number)
                .putExtra("chattype", PolicyOptionsChatFragment.ChatType.FREE_CHAT);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().visible().get();
        ProfileActionListener media = null;
        // The loop keeps the last fragment implementing ProfileActionListener; if none does, tab
        // stays null and the test fails at the wait.
        for (Fragment f : gallery.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProfileActionListener) media = (ProfileActionListener) f;
        }
        ProfileActionListener tab = media;
        // The tab loads its items asynchronously, so the test waits for exactly the two images of
        // number 4480.
        MapActivityTest.await(() -> tab.adapter.getItemCount() == 2);
        RecyclerView grid = tab.getView().findViewById(R.id.gallery_recycler);
        // Without a layout the RecyclerView has no view holders; a fixed 1080x1920 size makes both
        // cells exist.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        // Position 1 holds the older image, which the viewer must then show.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals(AttachmentViewerActivity.class.getName(), open.getComponent().getClassName());

        AttachmentViewerActivity viewer = Robolectric.buildActivity(AttachmentViewerActivity.class, open).setup().visible().get();
        MapActivityTest.await(() -> viewer.pagerAdapter != null);
        // newest first: the older image is the second of two
        assertEquals("2 of 2", viewer.statusText.getText().toString());
        assertEquals(older.eventId, viewer.currentEvent.eventId);

        // The star action is driven through onOptionsItemSelected with a bare menu item, and its
        // effect is checked on the stored row rather than on the view.
        viewer.onOptionsItemSelected(new RoboMenuItem(2));
        assertTrue(stored(older.eventId).isStarred());
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.viewer_menu_delete));
        assertEquals(1, stored(older.eventId).deletedFlag);
        // Deleting removes only the shown image's file; the other image in the same folder stays.
        assertFalse(new File(StorageUtils.getHiddenFilePath("attachments/") + "older.jpg").exists());
        assertTrue(new File(StorageUtils.getHiddenFilePath("attachments/") + "newer.jpg").exists());
    }

    /**
     * Reloads an event by id whether or not it is marked deleted, since the filter keeps any
     * deleted value of 0 or above, and reads the row as an image event.
     */
    static EventData stored(long id) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                EventsContract.EventsColumns.eventsUri, EventsContract.EventsColumns.eventsProjection,
                "_id=" + id + " AND deleted>=0", null, null)) {
            c.moveToFirst();
            return new ImageAttachmentEventData(c);
        }
    }
}
