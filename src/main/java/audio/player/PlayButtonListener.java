/*
 * Click handler that starts or resumes the controller and then syncs the speaker control with the
 * audio manager.
 */
package audio.player;

import android.view.View;

public class PlayButtonListener implements View.OnClickListener {
    public final AudioPlayerController controller;

    public PlayButtonListener(AudioPlayerController audioPlayerController) {
        this.controller = audioPlayerController;
    }

    @Override
    public void onClick(View v) {
        // The speaker refresh comes after play2, so the control reflects the current speakerphone
        // state once playback is requested.
        controller.play2();
        controller.refreshSpeakerState();
    }
}
