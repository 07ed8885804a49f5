/*
 * Click handler that flips the speakerphone on the controller's audio manager. It then re-reads
 * the state so the control shows what the manager reports.
 */
package audio.player;

import android.view.View;

public class SpeakerToggleListener implements View.OnClickListener {
    public final AudioPlayerController controller;

    public SpeakerToggleListener(AudioPlayerController audioPlayerController) {
        this.controller = audioPlayerController;
    }

    @Override
    public void onClick(View v) {
        // The new value is the negation of the current one, so each click toggles the
        // speakerphone.
        boolean isLoudspeaker = !controller.audioManager.isSpeakerphoneOn();
        controller.audioManager.setSpeakerphoneOn(isLoudspeaker);
        controller.refreshSpeakerState();
    }
}
