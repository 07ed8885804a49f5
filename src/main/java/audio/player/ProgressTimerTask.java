/*
 * One-shot tick scheduled by updateTimerView2. It runs on the Timer thread and posts the refresh
 * to the UI thread, where the next tick is scheduled in turn.
 */
package audio.player;

import java.util.TimerTask;

public class ProgressTimerTask extends TimerTask {
    public final AudioPlayerController controller;

    public ProgressTimerTask(AudioPlayerController audioPlayerController) {
        this.controller = audioPlayerController;
    }

    @Override
    public void run() {
        // Without an activity there is no UI thread to post to, so the chain ends here.
        if (controller.activity == null) {
            return;
        }
        controller.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                controller.updateTimerView2();
            }
        });
    }
}
