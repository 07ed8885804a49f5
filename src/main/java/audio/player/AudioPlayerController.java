/*
 * Drives a MediaPlayer for one source Uri and keeps optional playback widgets in step with it.
 * prepareDataSource must run before play2, because play2 prepares the player asynchronously and
 * then calls startPlayback. startPlayback starts a chain of one-shot timer ticks through
 * updateTimerView2 and ProgressTimerTask. Each tick refreshes the progress bar and time labels,
 * then schedules the next tick while the player is still playing. pause, stopTimer and
 * PlaybackCompletionListener end that chain. VisibilityUpdater swaps the play and pause views on
 * the UI thread, and setState switches between the loading layout and the controls layout.
 */
package audio.player;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Timer;

import common.util.log.Logger;

@Deprecated
public class AudioPlayerController {
    public Activity activity;
    public MediaPlayer mediaPlayer;
    public Uri sourceUri;

    // GUI Controls.
    public TextView elapsedTime;
    public ProgressBar progressBar;
    public TextView remainingTime;
    public View controlsView;
    public View playView;
    public View pauseView;
    public View speakerButton;

    public boolean isMuted;
    public boolean looping;
    /**
     * True when playback goes through the call audio path; previousAudioMode and speakerWasOn
     * then hold the audio state to restore.
     */
    public boolean voiceCall;
    public int previousAudioMode;
    public boolean speakerWasOn;
    public boolean isSeeking;
    public boolean wasPlaying;
    public AudioManager audioManager;
    /**
     * The timer is cancelled and set to null by stopTimer, and updateTimerView2 creates a new one
     * when it needs it.
     */
    public Timer updateTimer = new Timer();

    public TextView durationLabel;
    public TextView elapsedLabel;
    public TextView remainingLabel;
    public View loadingView;
    
    /**
     * The delay between progress refreshes, in milliseconds; each refresh schedules exactly one
     * more.
     */
    public int updateIntervalMs = 1000;
    public int bufferPercent;
    public MediaPlayer.OnCompletionListener completionListener;
    /**
     * Set only in the prepared callback, so a second play2 call skips prepareAsync and resumes at
     * once.
     */
    public boolean prepared = false;
    /**
     * setState gives the layout meaning to 1 (loading: progress and labels hidden, loading view
     * shown) and 2 (ready: the reverse); 0 is the value before play and after a failed prepare.
     */
    public int state = 0;

    
    public AudioPlayerController(Activity activity) {
        new Handler();
        this.activity = activity;
        mediaPlayer = new MediaPlayer();
        // The stream type is set here, before any data source is given.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
	}

    /**
     * Sets sourceUri as the data source; subclasses override it to add request headers.
     */
    public void prepareDataSource() {
        try {
            mediaPlayer.setDataSource(activity, sourceUri);
        } catch (IOException e) {
            Logger.ErrorLogger.error("Audio Play Exception ", e);
        }
    }

    /**
     * The progress bar shows percent of the duration, from 0.
     */
    public void initSeekBar() {
        if (progressBar != null) {
            progressBar.setMax(100);
            progressBar.setProgress(0);
        }
    }

    public void updateProgress(int percent) {
        if (progressBar != null) {
            progressBar.setProgress(percent);
        }
    }

    public void pause() {
        // The timer stops first, so no queued tick redraws progress or reschedules itself after
        // the pause.
        stopTimer();
        mediaPlayer.pause();

    }

    /**
     * Views change only when the state actually changes; any value other than 1 or 2 is stored
     * without touching the views.
     */
    public final void setState(int state) {
        if (this.state != state)
        {
            switch (state) {
            case 1:
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                if (this.elapsedLabel != null)
                    this.elapsedLabel.setVisibility(View.GONE);
                if (this.remainingLabel != null)
                    this.remainingLabel.setVisibility(View.GONE);
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                if (controlsView != null) {
                    controlsView.setVisibility(View.GONE);
                }
                break;
            case 2:
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
                if (this.elapsedLabel != null)
                    this.elapsedLabel.setVisibility(View.VISIBLE);
                if (this.remainingLabel != null)
                    this.remainingLabel.setVisibility(View.VISIBLE);
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (controlsView != null) {
                    controlsView.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
        this.state = state;
    }

    public void play2() {
        // The first play prepares asynchronously and starts in the callback; later plays resume
        // the already-prepared player directly.
        if (prepared == false)
        {
            setState(1);
            try {
                // Failures are logged, the loading view is hidden and the state goes back to 0;
                // prepared then stays false.
                this.mediaPlayer.prepareAsync();
            } catch (Exception e) {
                Logger.ErrorLogger.error("AudioPlayer: play()", e);
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                setState(0);
                return;
            }

            this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The subclass hook runs before playback starts, while the video size is
                    // already known, and before the controls are shown.
                    onPlaybackReady();
                    prepared = true;
                    setState(2);
                    startPlayback();
                }
            });
        } else {
            setState(2);
            startPlayback();
        }
    }

    public void onPlaybackReady() {
    }

    public void refreshSpeakerState() {
        if (controlsView != null) {
            Logger.ErrorLogger.debug("AudioPlayer setupLoudspeaker isSpeakerphoneOn: " + audioManager.isSpeakerphoneOn());
            controlsView.setSelected(audioManager.isSpeakerphoneOn());
        }
    }

    public void startPlayback() {
        mediaPlayer.start();

        // The completion listener is installed on each start, so it stops the timer and fills the
        // bar when the media ends.
        mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this));
        // The first refresh runs at once and then keeps rescheduling itself every updateIntervalMs
        // while the player is playing.
        updateTimerView2();
        activity.runOnUiThread(new VisibilityUpdater(this, true));
    }

    public final void stopTimer() {
        if (updateTimer != null) {
            // A cancelled Timer cannot schedule again, so the reference is also cleared to let
            // updateTimerView2 make a new one.
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }
        // This can be called from a timer or listener thread, so the view swap is posted to the UI
        // thread.
        activity.runOnUiThread(new VisibilityUpdater(this, false));
    }

    public final void updateTimerView2() {
    	if (mediaPlayer == null) {
			return;
		}
        boolean isOngoing = mediaPlayer.isPlaying();
        int currentPosition = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();
        // The bar holds a percentage of the duration: position 30000 of duration 120000 gives
        // 25.0, which is shown as 25. A zero duration gives 0 and avoids a division by zero.
        float progress = (duration != 0) ? ((float )currentPosition)/duration*100 : 0;
        if (progressBar != null) {
            progressBar.setProgress((int)progress);
        }

        String ms = "AudioPlayer updateTimerView() isOngoing: " + isOngoing + " duration: " + duration + " progress: " + progress + " currentPosition: " + currentPosition;

        Logger.ErrorLogger.debug(ms);

        if (elapsedTime != null) {
            elapsedTime.setText(formatClock(currentPosition));
        }
        if (remainingTime != null) {
            remainingTime.setText("-" + formatClock(duration - currentPosition));
        }

        if (elapsedLabel != null) {
            elapsedLabel.setText(formatDuration(currentPosition));
        }
        if (remainingLabel != null) {
            remainingLabel.setText("-" + formatDuration(duration - currentPosition));
        }
        if (durationLabel != null) {
        	durationLabel.setText(formatDuration(mediaPlayer.getDuration()));
        }

        // Only a playing player schedules the next one-shot tick, so the refresh chain ends by
        // itself once playback pauses or ends.
        if (isOngoing) {
			if (updateTimer == null) {
				updateTimer = new Timer();
			}
			updateTimer.schedule(new ProgressTimerTask(this), updateIntervalMs);
		}
    }
    
    /**
     * Whole minutes are shown only when nonzero, and seconds are padded to two digits: 75000 gives
     * "1m 15s", and 5000 gives "05s".
     */
    public final String formatDuration(int duration) {
    	StringBuilder builder = new StringBuilder(5);
    	int seconds = duration / 1000;
    	int minutes = seconds / 60;
    	seconds = seconds % 60;   
    	if (minutes > 0) {
    		builder.append(minutes);
    		builder.append("m ");
    	}
    	if (seconds < 10) {
    		builder.append("0");
    	}
    	builder.append(seconds);
    	builder.append("s");
    	return builder.toString();
    }

    /**
     * Minutes are not padded and seconds are padded to two digits: 75000 gives "1:15", and 605000
     * gives "10:05".
     */
    public String formatClock(int miliseconds) {
        int seconds = miliseconds / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        String clockText = "";
        clockText += Integer.toString(minutes) + ":";
        if (seconds < 10) {
            clockText += "0";
        }
        clockText += Integer.toString(seconds);
        return clockText;
    }
}
