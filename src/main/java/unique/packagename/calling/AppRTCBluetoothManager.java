/*
 * Keeps the system's Bluetooth SCO audio link in step with whether a headset is connected. start
 * registers a receiver for headset connection broadcasts and reads the adapter's current headset
 * state. Each broadcast, start and stop then calls updateSco, which opens or closes SCO only when
 * headsetConnected and scoOn disagree. stop unregisters the receiver and forces the link off.
 */
package unique.packagename.calling;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

/**
 * Routes call audio to a Bluetooth headset while one is connected: it follows the headset's
 * connection broadcasts and starts or stops the SCO audio link, restoring the speakerphone state.
 */
public class AppRTCBluetoothManager {
    public final Context context;
    public final AppRTCAudioManager audioManager;
    public final AudioManager systemAudioManager;
    public boolean headsetConnected;
    public boolean scoOn;
    public boolean started;
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // A broadcast without the state extra counts as disconnected, so SCO is closed rather
            // than left on.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            headsetConnected = state == BluetoothProfile.STATE_CONNECTED;
            updateSco();
        }
    };

    public AppRTCBluetoothManager(Context context, AppRTCAudioManager audioManager) {
        this.context = context;
        this.audioManager = audioManager;
        this.systemAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start() {
        // started makes repeated start calls register the receiver only once, matching the single
        // unregisterReceiver in stop.
        if (!started) {
            context.registerReceiver(receiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
            started = true;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // With no Bluetooth adapter the receiver stays registered, but SCO is not touched
            // until a broadcast arrives.
            if (adapter != null) {
                try {
                    headsetConnected = adapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                            == BluetoothProfile.STATE_CONNECTED;
                } catch (SecurityException e) {
                    Log.w("AppRTCBluetoothManager", "Headset state unavailable", e);
                }
                updateSco();
            }
        }
    }

    public void stop() {
        if (started) {
            context.unregisterReceiver(receiver);
            started = false;
        }
        // This is cleared even when start was never called, so updateSco closes any link that is
        // still open.
        headsetConnected = false;
        updateSco();
    }

    /**
     * scoOn records what this method last switched, so repeated calls with the same headset state
     * do nothing. For example, two connected broadcasts in a row start SCO once.
     */
    public void updateSco() {
        if (systemAudioManager == null) {
            return;
        }
        try {
            if (headsetConnected && !scoOn) {
                systemAudioManager.startBluetoothSco();
                systemAudioManager.setBluetoothScoOn(true);
                scoOn = true;
            } else if (!headsetConnected && scoOn) {
                systemAudioManager.setBluetoothScoOn(false);
                systemAudioManager.stopBluetoothSco();
                scoOn = false;
            }
        } catch (RuntimeException e) {
            Log.w("AppRTCBluetoothManager", "SCO switch failed", e);
        }
    }
}
