/*
 * Puts downloaded voice notes into the chat with one peer and works their rows: the play button,
 * whose background resource shows the state, and the seek bar. Each note is a small WAV file plus
 * a saved event that names it in data1. Robolectric's shadow media player is told, per file,
 * either the duration to report or the exception to throw on open. The rows share one player,
 * reached in the last test through the seek listener's cache field, whose current id and position
 * show which note plays and where.
 */
package app.chat.rows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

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

    static final SipUri PEER = SipUri.parse("sip:4490@pbx.example");

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn();
    }

    /**
     * Reads the resource id the button's background was inflated from, which is how play and stop
     * are told apart.
     */
    static int background(AudioAttachmentItem.AudioViewHolder row) {
        return shadowOf(row.playButton.getBackground()).getCreatedFromResId();
    }

    /** A downloaded voice note in the chat with the peer; the player opens its file as given. */
    static void storeVoiceNote(String name, ShadowMediaPlayer.MediaInfo info, IOException openFailure)
            throws Exception {
        // The file holds 64 zero bytes; the shadow player does not decode it and takes the note's
        // length from the registered media info.
        File dir = new File(StorageUtils.getHiddenFilePath("attachments/"));
        dir.mkdirs();
        File file = new File(dir, name + ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        // data1 holds the note's name, which chatRows uses as the key of its map.
        AudioAttachmentEventData note = AudioAttachmentEventData.create(PEER.toFormattedUri(), file.getPath());
        note.extraData.put("data1", name);
        if (info != null) {
            // The duration goes into data4 in milliseconds, the unit MediaInfo takes; with no
            // info, as for the unreadable note, data4 stays unset.
            note.extraData.put("data4", Integer.toString(info.duration));
        }
        note.type = 3;
        note.direction = 1;
        note.saveToDatabase(RuntimeEnvironment.getApplication(), true);
        // Built from the file path parsed as a uri, which must match the data source the player
        // opens for the registration to apply to it.
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(file.getPath()));
        if (openFailure != null) {
            ShadowMediaPlayer.addException(source, openFailure);
        } else {
            ShadowMediaPlayer.addMediaInfo(source, info);
        }
    }

    /** The chat with the peer opened, and its voice note rows by name once all the names show. */
    static Map<String, AudioAttachmentItem.AudioViewHolder> chatRows(String... names) throws Exception {
        MessagesFragmentActivity chat = Robolectric.buildActivity(MessagesFragmentActivity.class,
                MessagesFragmentActivity.createIntent(RuntimeEnvironment.getApplication(), PEER, null)).setup().get();
        BaseMessagesFragment fragment = null;
        for (Fragment f : chat.getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseMessagesFragment) fragment = (BaseMessagesFragment) f;
        }
        ListView list = fragment.getListView();
        // Filled across polls: a row seen on any pass stays in the map, and a later view with the
        // same name replaces it.
        Map<String, AudioAttachmentItem.AudioViewHolder> rows = new HashMap<>();
        MapActivityTest.await(() -> {
            // Only the list's attached children are scanned, so a note must be laid out on screen
            // to be found.
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i).getTag() instanceof AudioAttachmentItem.AudioViewHolder) {
                    AudioAttachmentItem.AudioViewHolder row = (AudioAttachmentItem.AudioViewHolder) list.getChildAt(i).getTag();
                    rows.put(row.event.getData("data1"), row);
                }
            }
            return rows.keySet().containsAll(Arrays.asList(names));
        });
        return rows;
    }

    static AudioAttachmentItem.AudioViewHolder voiceNoteRow(String name, ShadowMediaPlayer.MediaInfo info,
            IOException openFailure) throws Exception {
        storeVoiceNote(name, info, openFailure);
        return chatRows(name).get(name);
    }

    /** A downloaded voice note in the chat: play starts the shared player, a second tap pauses it. */
    @Test
    public void voiceNotePlaysAndPauses() throws Exception {
        AudioAttachmentItem.AudioViewHolder row = voiceNoteRow("vn1", new ShadowMediaPlayer.MediaInfo(5000, 10), null);
        row.playButton.performClick();
        // MediaInfo(5000, 10) is a 5000 ms note whose preparation takes 10 ms, so 50 ms of
        // main-looper time is enough for it to be prepared and playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(R.drawable.ic_stop_grey600_48dp, background(row));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The second tap is checked without idling, so the icon must switch back within the click
        // itself.
        row.playButton.performClick();
        assertEquals(R.drawable.ic_play_grey600_48dp, background(row));
    }

    /** A voice note whose file the player cannot open stays on play; the chat goes on. */
    @Test
    public void unreadableVoiceNoteDoesNotPlay() throws Exception {
        AudioAttachmentItem.AudioViewHolder row = voiceNoteRow("vn2", null, new IOException("unreadable"));
        row.playButton.performClick();
        // The same 50 ms that got the readable note playing leave this button on play once the
        // open has failed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(R.drawable.ic_play_grey600_48dp, background(row));
    }

    /** Dragging another note's bar while one plays starts that note at the dragged spot of its own length. */
    @Test
    public void seekOnAnotherNoteWhilePlayingStartsItThere() throws Exception {
        // The two notes differ in length, 5000 ms and 60000 ms, so a seek measured against the
        // wrong one would land far off.
        storeVoiceNote("vn3", new ShadowMediaPlayer.MediaInfo(5000, 10), null);
        storeVoiceNote("vn4", new ShadowMediaPlayer.MediaInfo(60000, 10), null);
        Map<String, AudioAttachmentItem.AudioViewHolder> rows = chatRows("vn3", "vn4");
        rows.get("vn3").playButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

        SeekBar bar = rows.get("vn4").seekBar;
        SeekBarListener drag = (SeekBarListener) shadowOf(bar).getOnSeekBarChangeListener();
        // fromUser is true, as for a real drag; progress 50 is expected to become 30000 ms, half
        // of vn4's 60000, rather than half of the playing vn3's 5000 (2500 ms).
        drag.onProgressChanged(bar, 50, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The listener's cache holds the shared player, so its fields show what plays now.
        AudioPlayer player = (AudioPlayer) drag.cache;
        assertEquals(rows.get("vn4").event.eventId, player.currentId);
        assertTrue(player.player.isPlaying());
        // The position must be 30000 ms, give or take under a second, allowing for the 50 ms
        // played since the seek.
        assertTrue(player.player.getCurrentPosition() >= 30000 && player.player.getCurrentPosition() < 31000);
    }
}
