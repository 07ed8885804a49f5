/*
 * Exercises the screen that previews picked images before they are sent to a chat peer. open
 * builds it the way the chat does, photo writes real JPEG files into the cache directory, and
 * count polls the messages provider for the peer's number. One test adds a second image through
 * the gallery picker, captions the first and sends, then waits until two image events exist and
 * checks that the caption reached one of them. The other checks that cancelling deletes the
 * screen's copy of the picked file.
 */
package unique.packagename.features.attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import android.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import com.netlive.pbx.R;
import unique.packagename.TestSupport;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.features.gallery.MediaPickerActivity;
import unique.packagename.features.geolocation.MapActivityTest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiAttachmentsActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn();
        // the contacts DAO is process-wide; a fresh one sees this test's application and account
        StringUtil.setProvider(new ContactsDao(RuntimeEnvironment.getApplication()));
    }

    static Uri photo(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // The class runs in native graphics mode, so this 640x480 red bitmap is really drawn and
        // compressed at quality 90, giving the screen a decodable image rather than an empty file.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** As the chat opens it after the camera or the picker (BaseMessagesFragment). */
    static MultiAttachmentsActivity open(SipUri peer, Uri... uris) {
        FragmentActivity chat = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Intent intent = MultiAttachmentsActivity.createIntent(chat, new ArrayList<>(java.util.Arrays.asList(uris)), peer, 3, null, null);
        // setup() runs create through resume and visible() attaches the window, so the views can
        // be measured and clicked.
        MultiAttachmentsActivity activity = Robolectric.buildActivity(MultiAttachmentsActivity.class, intent).setup().visible().get();
        // Idling the main looper lets work the activity posted during start-up finish before the
        // test reads its state.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void addFromGalleryCaptionAndSendQueuesImageEvents() throws Exception {
        SipUri peer = SipUri.parse("sip:4460@pbx.example");
        MultiAttachmentsActivity activity = open(peer, photo("first.jpg"));
        assertEquals(1, activity.attachments.size());

        // the "+" cell of the thumbnails asks for a source; "gallery" opens the picker
        RecyclerView thumbs = activity.findViewById(R.id.recycler_view);
        // RecyclerView makes no view holders until it is laid out, so it is measured and laid out
        // by hand at 1080x400 before asking for position 1, the cell after the single image.
        thumbs.measure(0, 0);
        thumbs.layout(0, 0, 1080, 400);
        RecyclerView.ViewHolder add = thumbs.findViewHolderForAdapterPosition(1);
        ((app.attachment.ui.AttachmentThumbAdapter.ThumbViewHolder) add).thumbImage.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView sources = dialog.getListView();
        // Index 2 is the gallery row of the source list, so reordering that list breaks this step.
        sources.performItemClick(sources.getChildAt(2), 2, 2);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaPickerActivity.class.getName(), picker.getComponent().getClassName());
        // The picker is started with room for 8 items while one attachment is already held.
        assertEquals(8, picker.getIntExtra("max_items", 0));
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(photo("second.jpg"));
        // receiveResult feeds the picker's answer back through onActivityResult, with the URI list
        // under "multi_uris", the same key the picker fills.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("multi_uris", picked));
        assertEquals(2, activity.attachments.size());

        // Selecting page 0 first makes the caption typed next belong to the first image.
        activity.viewPager.setCurrentItem(0);
        activity.captionView.setText("first one");
        activity.findViewById(R.id.send).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        String number = peer.getNumber();
        // The events appear asynchronously, so the test polls until both image events show up
        // under the peer's number.
        MapActivityTest.await(() -> count(number) == 2);
        Set<String> captions = new HashSet<>();
        try (Cursor c = activity.getContentResolver().query(EventsContract.Messages.messagesUri,
                EventsContract.EventsColumns.eventsProjection, "number=?", new String[] {number}, null)) {
            while (c.moveToNext()) {
                ImageAttachmentEventData event = new ImageAttachmentEventData(c);
                // Each caption is read from the data5 extra; String.valueOf turns a missing one
                // into "null", so only the captioned image yields "first one".
                captions.add(String.valueOf(event.extraData.get("data5")));
                assertTrue(new File(activity.attachments.get(0).thumbUri.getPath()).exists());
            }
        }
        assertTrue(captions.contains("first one"));
    }

    /**
     * Counts every message row stored for the number, whatever its type; try-with-resources closes
     * the cursor.
     */
    static int count(String number) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(EventsContract.Messages.messagesUri,
                EventsContract.EventsColumns.eventsProjection, "number=?", new String[] {number}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void cancelDeletesTheCopies() throws Exception {
        MultiAttachmentsActivity activity = open(SipUri.parse("sip:4461@pbx.example"), photo("third.jpg"));
        // The screen works on a copy of the picked file whose path fileUri holds; cancelling must
        // remove that copy.
        File copy = new File(activity.attachments.get(0).fileUri.getPath());
        assertTrue(copy.exists());
        activity.findViewById(R.id.cancel).performClick();
        assertFalse(copy.exists());
        assertTrue(activity.isFinishing());
    }
}
