package unique.packagename.features.player;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.netlive.pbx.R;

import gallery.audio.ActivityPlayerListener;
import gallery.audio.GalleryAudioPlayer;
import gallery.audio.NextClickListener;
import gallery.audio.PauseClickListener;
import gallery.audio.PlayClickListener;
import gallery.audio.PreviousClickListener;
import gallery.audio.SeekBarListener;

import app.ui.BaseActivity;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.data.EventData;

/**
 * Plays the audio attachments (subtype 4) of one chat or group, oldest first, starting at the one it
 * was opened with; play, pause, next, previous and a seek bar in percent of the track.
 */
public class GalleryAudioPlayerActivity extends BaseActivity {

    public static final String EXTRA_EVENT = "extra_data";

    public Cursor cursor;
    public GalleryAudioPlayer audioPlayer;
    public SeekBar seekBar;
    public View playButton;
    public View pauseButton;
    public TextView titleView;
    public TextView timeView;
    /** True while the player plays; the progress updates run only then. */
    public boolean playing;
    /** Set when a seek bar drag ends; the next update shows the playback it restarted. */
    public boolean seeking;

    public static Intent createIntent(Context context, EventData audioEvent) {
        Intent intent = new Intent(context, GalleryAudioPlayerActivity.class);
        intent.putExtra(EXTRA_EVENT, audioEvent);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_audio_player);
        seekBar = findViewById(R.id.seek_bar);
        playButton = findViewById(R.id.play);
        pauseButton = findViewById(R.id.pause);
        titleView = findViewById(R.id.title);
        timeView = findViewById(R.id.time);
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        playButton.setOnClickListener(new PlayClickListener(this));
        pauseButton.setOnClickListener(new PauseClickListener(this));
        findViewById(R.id.next).setOnClickListener(new NextClickListener(this));
        findViewById(R.id.previous).setOnClickListener(new PreviousClickListener(this));

        EventData event = getIntent().getParcelableExtra(EXTRA_EVENT);
        if (event == null) {
            finish();
            return;
        }
        cursor = getContentResolver().query(
                event.getType() == 4 ? EventsContract.GroupChat.groupChatUri : EventsContract.Messages.messagesUri,
                EventsContract.EventsColumns.eventsProjection, "number=? AND subtype = 4",
                new String[]{event.number}, "timestamp ASC");
        if (cursor == null || !cursor.moveToFirst()) {
            finish();
            return;
        }
        // Starts at the opened event, or at the first track when it is not in the list.
        while (!cursor.isAfterLast() && cursor.getLong(0) != event.eventId) {
            cursor.moveToNext();
        }
        if (cursor.isAfterLast()) {
            cursor.moveToFirst();
        }

        audioPlayer = new GalleryAudioPlayer();
        audioPlayer.listener = new ActivityPlayerListener(this);
        bindCursor(cursor);
        audioPlayer.playFile(new AudioAttachmentEventData(cursor).getFilePath());
        setPlaying(true);
        audioPlayer.startUpdates();
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.gallery_audio_player_title);
    }

    @Override
    public void onDestroy() {
        playing = false;
        if (audioPlayer != null) {
            if (audioPlayer.timer != null) {
                audioPlayer.timer.cancel();
            }
            audioPlayer.player.release();
        }
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }

    /** Shows the current row's sender and date and its stored length. */
    public void bindCursor(Cursor cursor) {
        AudioAttachmentEventData track = new AudioAttachmentEventData(cursor);
        String name = track.getDisplayName();
        titleView.setText(name != null ? name : track.number);
        timeView.setText(DateUtils.formatElapsedTime(track.getIntData("data4") / 1000));
        setTitle(DateUtils.formatDateTime(this, track.timestamp,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
    }

    /** While playing only pause shows, otherwise only play. */
    public void setPlaying(boolean playing) {
        this.playing = playing;
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    public static void setSeeking(GalleryAudioPlayerActivity activity, boolean seeking) {
        activity.seeking = seeking;
    }

    /**
     * One progress tick (posted by GalleryAudioPlayer.startUpdates): moves the seek bar to the played
     * percentage and the time label to the position, then schedules the next tick while playing.
     */
    public static void onPlayerPrepared(GalleryAudioPlayerActivity activity, MediaPlayer player) {
        if (activity.isFinishing() || activity.audioPlayer == null || player != activity.audioPlayer.player) {
            return;
        }
        if (activity.seeking) {
            activity.seeking = false;
            activity.setPlaying(true);
        }
        try {
            int duration = player.getDuration();
            int position = player.getCurrentPosition();
            if (duration > 0) {
                activity.seekBar.setProgress((int) (100L * position / duration));
                activity.timeView.setText(DateUtils.formatElapsedTime(position / 1000));
            }
        } catch (IllegalStateException e) {
            // not prepared yet: the next tick reads it
        }
        if (activity.playing) {
            activity.audioPlayer.startUpdates();
        }
    }
}
