/*
 * Exercises the file row for an attachment that exists only on the backend. The test stores the
 * attachment in the backend store held by TestSupport, saves a received file event that points at
 * it, opens the chat and taps the row. It then waits for the chat to start a view activity and
 * reads the opened content uri back, so the final check holds only once the bytes were fetched and
 * served by the provider. The sync manager's static started flag is cleared first, so that the
 * manager starts for this application.
 */
package app.chat.rows;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat.ui.BaseMessagesFragment;
import app.events.sync.EventSyncManager;
import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.events.data.FileEventData;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.sip.SipStack;

/**
 * Job 4.9, file not on disk yet: the tap asks for the download (14.8), the events service fetches it from
 * the backend (published to the public folder, save-media being on) and the row opens it once it is there.
 */
@RunWith(RobolectricTestRunner.class)
public class FileRowDownloadTest {

    @Test
    public void tappingAFileNotDownloadedFetchesAndOpensIt() throws Exception {
        // Registered: the received message's delivery confirmation (SIP) ends its processing.
        SipStack.registered();
        // The signed-in user's name, read from settings, ties the attachment's id, its recipient
        // list and the event's conference id to this user.
        String me = unique.packagename.settings.SettingsManagerImpl.getInstance().store.settings.get("settings_key_user_name").value;
        EventSyncManager.started = false;
        EventSyncManager.start(RuntimeEnvironment.getApplication());
        Store.Attachment at = new Store.Attachment();
        // The event's data1 below names this id, linking the row to the stored attachment.
        at.id = "doc" + me;
        at.owner = AttachmentRowsTest.PEER.getUser();
        at.filename = "report.pdf";
        at.type = "application/pdf";
        // These bytes are compared with what the opened uri yields at the end.
        at.data = "%PDF-1.4 body".getBytes();
        at.recipients.add(me);
        TestSupport.backend.store.attachments.put(at.id, at);
        FileEventData file = new FileEventData();
        file.subType = 6;
        file.confId = "f" + me;
        file.putData("data1", at.id);
        file.putData("data3", ".pdf");
        file.putData("data5", "report.pdf");
        file.putData("data6", "application/pdf");
        AttachmentRowsTest.received(file, System.currentTimeMillis());

        MessagesFragmentActivity chat = Robolectric.buildActivity(MessagesFragmentActivity.class,
                MessagesFragmentActivity.createIntent(RuntimeEnvironment.getApplication(), AttachmentRowsTest.PEER, null)).setup().get();
        BaseMessagesFragment fragment = null;
        for (Fragment f : chat.getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseMessagesFragment) fragment = (BaseMessagesFragment) f;
        }
        ListView list = fragment.getListView();
        int row = AttachmentRowsTest.row(list, FileEntryRenderer.FileViewHolder.class);
        View view = list.getAdapter().getView(row, null, list);
        list.performItemClick(view, row, list.getItemIdAtPosition(row));

        // A one-element array lets the polling lambda keep the intent it saw, since a lambda
        // cannot assign a local variable.
        Intent[] opened = new Intent[1];
        // The activity starts after the download rather than within the click, so this polls
        // instead of reading once.
        TestSupport.await(() -> (opened[0] = shadowOf(chat).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals("com.netlive.pbx.provider", opened[0].getData().getAuthority());
        try (InputStream in = chat.getContentResolver().openInputStream(opened[0].getData())) {
            // Equal bytes show that the file served for the uri is the backend attachment.
            assertArrayEquals(at.data, in.readAllBytes());
        }
    }
}
