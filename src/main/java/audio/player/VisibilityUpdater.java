/*
 * Runnable posted to the UI thread that shows exactly one of the controller's play and pause
 * views, depending on whether playback is running.
 */
package audio.player;

import android.view.View;

public class VisibilityUpdater implements Runnable {
    public final AudioPlayerController controller;
    public final boolean playing;

    public VisibilityUpdater(AudioPlayerController audioPlayerController, boolean b) {
        this.controller = audioPlayerController;
        this.playing = b;
    }

    @Override
    public void run() {
        if (controller.playView != null) {
            // While playing, the pause view is offered and the play view hidden; otherwise the
            // reverse.
            controller.playView.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (controller.pauseView != null) {
            controller.pauseView.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }
}
