package app.core.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unique.packagename.calling.AppRTCAudioManager;

/**
 * Follows ACTION_HEADSET_PLUG: plugging a wired headset makes it the only audio device, and
 * unplugging brings back the speaker and earpiece choice.
 */
public class WiredHeadsetReceiver extends BroadcastReceiver {
    public static final int STATE_UNPLUGGED = 0;
    public static final int STATE_PLUGGED = 1;

    public final AppRTCAudioManager manager;

    public WiredHeadsetReceiver(AppRTCAudioManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra("state", STATE_UNPLUGGED);
        manager.updateAudioDevices(context, state == STATE_PLUGGED);
    }
}
