package gallery.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Wraps a MediaPlayer for the gallery screen. playFile loads and auto-starts a file path.
 * startUpdates posts one delayed callback to the activity and re-attaches the completion handler.
 * The listener field must hold an ActivityPlayerListener before startUpdates does anything,
 * because it is cast to that type.
 */
public class GalleryAudioPlayer {

    public PlayerListener listener;
    public MediaPlayer player;
    public Timer timer;

    public GalleryAudioPlayer() {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    public void startUpdates() {
        // Without a listener there is no activity to post to, so no update is scheduled.
        if (listener == null) {
            return;
        }
        if (timer == null) {
            timer = new Timer();
        }

        // One task runs once, 100 ms later; the Timer is kept and reused across calls.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                ((ActivityPlayerListener) listener).activity.runOnUiThread(new CompletionRunnable((ActivityPlayerListener) listener, player));
            }
        }, 100);

        ((ActivityPlayerListener) listener).attachCompletionListener(player);
    }

    public interface PlayerListener {

    }

    /**
     * setDataSource needs the player in its idle state, so callers that switch files call reset
     * first.
     */
    public void playFile(String source) {
        try {
            player.setDataSource(source);
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Playback starts by itself once the asynchronous preparation completes.
                    player.start();
                }
            });
        } catch (IOException e) {
            Log.e("GalleryAudioPlayer", "", e);
        }
    }
}
