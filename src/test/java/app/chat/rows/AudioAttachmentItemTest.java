package app.chat.rows;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.chat.ui.BaseMessagesFragment;
import com.netlive.pbx.R;
import unique.packagename.TestSupport;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.features.geolocation.MapActivityTest;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.util.StorageUtils;

@RunWith(RobolectricTestRunner.class)
public class AudioAttachmentItemTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn();
    }

    static int background(AudioAttachmentItem.AudioViewHolder row) {
        return shadowOf(row.playButton.getBackground()).getCreatedFromResId();
    }

    /** The row of a downloaded voice note in the chat; the player opens its file as given. */
    static AudioAttachmentItem.AudioViewHolder voiceNoteRow(String name, ShadowMediaPlayer.MediaInfo info,
            IOException openFailure) throws Exception {
        File dir = new File(StorageUtils.getHiddenFilePath("attachments/"));
        dir.mkdirs();
        File file = new File(dir, name + ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        SipUri peer = SipUri.parse("sip:4490@pbx.example");
        AudioAttachmentEventData note = AudioAttachmentEventData.create(peer.toFormattedUri(), file.getPath());
        note.extraData.put("data1", name);
        note.type = 3;
        note.direction = 1;
        note.saveToDatabase(RuntimeEnvironment.getApplication(), true);
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(file.getPath()));
        if (openFailure != null) {
            ShadowMediaPlayer.addException(source, openFailure);
        } else {
            ShadowMediaPlayer.addMediaInfo(source, info);
        }

        MessagesFragmentActivity chat = Robolectric.buildActivity(MessagesFragmentActivity.class,
                MessagesFragmentActivity.createIntent(RuntimeEnvironment.getApplication(), peer, null)).setup().get();
        BaseMessagesFragment fragment = null;
        for (Fragment f : chat.getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseMessagesFragment) fragment = (BaseMessagesFragment) f;
        }
        ListView list = fragment.getListView();
        AudioAttachmentItem.AudioViewHolder[] row = new AudioAttachmentItem.AudioViewHolder[1];
        MapActivityTest.await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i).getTag() instanceof AudioAttachmentItem.AudioViewHolder) {
                    row[0] = (AudioAttachmentItem.AudioViewHolder) list.getChildAt(i).getTag();
                }
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** A downloaded voice note in the chat: play starts the shared player, a second tap pauses it. */
    @Test
    public void voiceNotePlaysAndPauses() throws Exception {
        AudioAttachmentItem.AudioViewHolder row = voiceNoteRow("vn1", new ShadowMediaPlayer.MediaInfo(5000, 10), null);
        row.playButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(R.drawable.ic_stop_grey600_48dp, background(row));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        row.playButton.performClick();
        assertEquals(R.drawable.ic_play_grey600_48dp, background(row));
    }

    /** A voice note whose file the player cannot open stays on play; the chat goes on. */
    @Test
    public void unreadableVoiceNoteDoesNotPlay() throws Exception {
        AudioAttachmentItem.AudioViewHolder row = voiceNoteRow("vn2", null, new IOException("unreadable"));
        row.playButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(R.drawable.ic_play_grey600_48dp, background(row));
    }
}
