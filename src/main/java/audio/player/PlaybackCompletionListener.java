/*
 * Completion handler installed by startPlayback on each start. It forwards to the controller's
 * optional external listener first, then stops the refresh chain and shows the bar as full.
 */
package audio.player;

import android.media.MediaPlayer;

import common.util.log.Logger;

public class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final AudioPlayerController controller;

    public PlaybackCompletionListener(AudioPlayerController audioPlayerController) {
        this.controller = audioPlayerController;
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        if (controller.completionListener != null) {
            controller.completionListener.onCompletion(mp);
        }
        controller.stopTimer();
        if (controller.progressBar != null) {
            // Ticks arrive only every updateIntervalMs, so the last one may have shown less than
            // 100; this sets the bar to the end.
            controller.progressBar.setProgress(100);
        }
        Logger.ErrorLogger.debug("AudioPlayer: onCompletion");
    }
}
