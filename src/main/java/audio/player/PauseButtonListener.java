/*
 * Click handler that pauses the shared controller, which also stops its progress timer.
 */
package audio.player;

import android.view.View;

public class PauseButtonListener implements View.OnClickListener {
    public final AudioPlayerController controller;

    public PauseButtonListener(AudioPlayerController audioPlayerController) {
        this.controller = audioPlayerController;
    }

    @Override
    public void onClick(View v) {
        controller.pause();
    }
}
