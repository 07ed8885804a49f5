package unique.packagename.calling;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.util.log.Logger;

import com.netlive.pbx.R;
import com.jalvatra.sip.SipUri;

import java.util.HashSet;
import java.util.Set;

import app.core.call.WiredHeadsetReceiver;
import app.policy.db.SqlPolicyStore;
import app.preferences.SettingsStore;
import app.sip.SipAudioManager;

import unique.packagename.VippieApplication;
import unique.packagename.features.policies.Policy;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.settings.preference.VibrationPreference;
import unique.packagename.sip.SipManager;

/**
 * AppRTCAudioManager manages all audio related parts of a call.
 */
public class AppRTCAudioManager {
    public AudioCallback callback;
    public boolean started = false;
    // Default audio device; speaker phone or earpiece.
    public AudioDevice defaultAudioDevice;
    // Contains the currently selected audio device.
    public AudioDevice activeAudioDevice;
    // Contains a list of available audio devices. A Set collection is used to
    // avoid duplicate elements.
    public final Set<AudioDevice> availableAudioDevices = new HashSet<AudioDevice>();
    // Broadcast receiver for wired headset intent broadcasts.
    public BroadcastReceiver wiredHeadsetReceiver;
    // Saves the state of the speaker phone and microphone mute modes.
    public boolean savedSpeakerphoneOn;
    public boolean savedMicrophoneMute;
    /**
     * Holds MODE_INVALID until start() captures the real mode. stop() writes it back only if
     * started is set.
     */
    public int savedAudioMode = AudioManager.MODE_INVALID;
    // Android AudioManager class.
    public AudioManager audioManager;


    /** Construction */
    public AppRTCAudioManager(
            Context context, AudioCallback audioCallback) {
        savedSpeakerphoneOn = false;
        savedMicrophoneMute = false;
        callback = audioCallback;
        // Create and initialize the AudioManager.
        this.audioManager = ((AudioManager) context.getSystemService(
                Context.AUDIO_SERVICE));
        StringBuilder sb = new StringBuilder();
        sb.append("Android SDK: ").append(Build.VERSION.SDK_INT)
                .append(", Release: ").append(Build.VERSION.RELEASE)
                .append(", Brand: ").append(Build.BRAND)
                .append(", Device: ").append(Build.DEVICE)
                .append(", Id: ").append(Build.ID)
                .append(", Hardware: ").append(Build.HARDWARE)
                .append(", Manufacturer: ").append(Build.MANUFACTURER)
                .append(", Model: ").append(Build.MODEL)
                .append(", Product: ").append(Build.PRODUCT);
    }


    public void start(Context context, boolean isSpeakerPhoneDefaultEnabled) {

        // Repeat calls are ignored, so the state saved before the first call is not overwritten by
        // in-call values.
        if (started) {
            return;
        }
        // Store current audio state so we can restore it when stop() is called.
        savedAudioMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();
        // Set audio mode to in-communication.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Always disable microphone mute during a call.
        setMicrophoneMute(false);

        boolean hasWiredHeadset = audioManager.isWiredHeadsetOn();
        // With invertSpeakerRouting set, the flag's meaning is swapped: true picks the earpiece
        // and false the speaker.
        if(invertSpeakerRouting) {
            defaultAudioDevice =
                    isSpeakerPhoneDefaultEnabled ? AudioDevice.EARPIECE : AudioDevice.SPEAKER_PHONE;
        }
        else {
            defaultAudioDevice =
                    isSpeakerPhoneDefaultEnabled ? AudioDevice.SPEAKER_PHONE : AudioDevice.EARPIECE;
        }

        // Must run after defaultAudioDevice is set, because the device choice reads it.
        updateAudioDevices(context, hasWiredHeadset);

        // A receiver is registered only when none exists, which avoids a second registration on a
        // later start().
        if (wiredHeadsetReceiver == null) {
            registerForWiredHeadsetIntentBroadcast(context);
        }

        SipAudioManager sipAudioManager = new SipAudioManager(context);
        started = true;

    }

    public boolean invertSpeakerRouting = false;
    
    public final void setSpeakerphoneOn(boolean on) {
        if(callback!=null) {
            // Only the call screen's callback has a call fragment to tell; it is told of every
            // request, even when the speakerphone is already in the requested state.
            if (callback instanceof CallActivity.CallActivityAudioCallback) {
                CallActivity.CallActivityAudioCallback audioCallback = (CallActivity.CallActivityAudioCallback) callback;
                Fragment callFragment = audioCallback.getCallActivity().callFragment;
                if (callFragment != null && callFragment.isAdded()) {
                    audioCallback.getCallActivity().callFragment.setSpeakerSelected(on);
                }
            }
        }

        if (audioManager.isSpeakerphoneOn() == on){
            return;
        }
        audioManager.setSpeakerphoneOn(on);
    }

    /**
     * Updates the list of available audio devices and selects one of them.
     */
    public final void updateAudioDevices(Context context, boolean isWiredHeadsetOn) {

        // The list is rebuilt from scratch each time, so a device that went away, such as an
        // unplugged headset, is dropped.
        availableAudioDevices.clear();
        if (isWiredHeadsetOn) {
            availableAudioDevices.add(AudioDevice.WIRED_HEADSET);
        } else {
            // Without a headset, speaker phone is always listed. The earpiece is listed only on
            // devices reporting the telephony feature.
            availableAudioDevices.add(AudioDevice.SPEAKER_PHONE);
            PackageManager pm = context.getPackageManager();
            boolean hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            if(hasTelephony) {
                availableAudioDevices.add(AudioDevice.EARPIECE);
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("audioDevices: ").append(availableAudioDevices);
        if (isWiredHeadsetOn) {
            // If a wired headset is connected, then it is the only possible option.
            setAudioDevice(AudioDevice.WIRED_HEADSET);
        } else {
            // No wired headset, hence the audio-device list can contain speaker
            // phone (on a tablet), or speaker phone and earpiece (on mobile phone).
            // |defaultAudioDevice| contains either AudioDevice.SPEAKER_PHONE or
            // AudioDevice.EARPIECE depending on the user's selection.
            if (availableAudioDevices.contains(defaultAudioDevice)) {
                setAudioDevice(defaultAudioDevice);
            } else {
                // Fallback for when the default is the earpiece but the device has none.
                setAudioDevice(AudioDevice.SPEAKER_PHONE);
            }
        }
    }


    public void stop(Context context) {
        // Setting NONE first clears the recorded mode. The CLOSE at the end then never skips its
        // cleanup and closing beep, even if the last mode was CLOSE.
        setAudioMode(AudioMode.NONE, true, null);

        if (started) {

            Log.e("AppRTCAudioManager", "unregisterForWiredHeadsetIntentBroadcast");
            if(wiredHeadsetReceiver!=null) {
                // Unregistered from the context start() registered it on. The reference is cleared
                // in every case, so the next start() registers a new one.
                try {
                    context.unregisterReceiver(wiredHeadsetReceiver);
                } catch (IllegalArgumentException e) {
                    Log.w("AppRTCAudioManager", "wired headset receiver was not registered here");
                }
                wiredHeadsetReceiver = null;
            }
            // Restore previously stored audio states.
            setSpeakerphoneOn(savedSpeakerphoneOn);
            setMicrophoneMute(savedMicrophoneMute);
            audioManager.setMode(savedAudioMode);
            started = false;

        }

        audioManager.abandonAudioFocus(null);
        setAudioMode(AudioMode.CLOSE, true, null);
    }

    /**
     * Selects the audio device to use.
     */
    public boolean setAudioDevice(AudioDevice device) {
        // Returns false without touching routing when the device is already active.
        if(activeAudioDevice==device) {
            String message = "setAudioDevice device=" + device + " already set";
            return false;
        }

        // Unless both earpiece and speaker are available, there is nothing to switch. The device
        // is only recorded, also as the new default, and the speakerphone state is left as is.
        if(availableAudioDevices.size()<2 || !availableAudioDevices.contains(AudioDevice.EARPIECE) || !availableAudioDevices.contains(AudioDevice.SPEAKER_PHONE)) {
            String message = "setAudioDevice device=" + device + " as default";
            activeAudioDevice = device;
            defaultAudioDevice = device;
            return true;
        }

        String message = "setAudioDevice device=" + device;

        switch (device) {
            case SPEAKER_PHONE:
                setSpeakerphoneOn(true);
                activeAudioDevice = AudioDevice.SPEAKER_PHONE;

                break;
            case EARPIECE:
                setSpeakerphoneOn(false);
                activeAudioDevice = AudioDevice.EARPIECE;
                break;
            case WIRED_HEADSET:
              setSpeakerphoneOn(false);
                activeAudioDevice = AudioDevice.WIRED_HEADSET;
                break;
            default:
                Log.e("AppRTCAudioManager", "Invalid audio device selection");
                break;
        }
        return true;
    }

    /**
     * Registers receiver for the broadcasted intent when a wired headset is
     * plugged in or unplugged.
     */
    private void registerForWiredHeadsetIntentBroadcast(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

        // Receiver which handles changes in wired headset availability.
        wiredHeadsetReceiver = new WiredHeadsetReceiver(AppRTCAudioManager.this);

        // ACTION_HEADSET_PLUG is a system broadcast: it reaches a context receiver only.
        context.registerReceiver(wiredHeadsetReceiver, filter);
    }

    public void setMicrophoneMute(boolean on) {
        // The system call is made only when the mute state actually changes.
        if (audioManager.isMicrophoneMute() == on){
            return;
        }
        audioManager.setMicrophoneMute(on);
    }

    public void setAudioMode(AudioMode mode, boolean isVideo, SipUri sipUri) {
        SipManager sipManager = (SipManager) VippieApplication.getSipManager();
        SipAudioManager sipAudioManager = sipManager.audioManager;

        String modeMessage = "setAudioMode: before:" + this.audioMode + " after:" + mode;

        switch (mode) {
            case RINGING: {

                // Video calls get only the beep. The break also skips the ringtone and the audio
                // focus request.
                if(isVideo) {
                    sipAudioManager.startBeepBeep();
                    break;
                }

                // A ring thread is started only when no hold thread exists. The same thread is
                // then stored as both holdThread and ringThread.
                if(sipAudioManager.holdThread==null) {

                    SettingsStore.Setting useVippieRingtone = ((SettingsManagerImpl) VippieApplication.getSettingsProvider())
                            .store.settings.get("settings_use_vippie_ringtone");
                    // A missing setting is logged as false.
                    String ringtoneMessage = "SipAudioManager: is default vippie ringtone enabled?: "
                            + (useVippieRingtone != null ? useVippieRingtone.getBooleanValue() : false);
                    Logger.ErrorLogger.debug(ringtoneMessage);

                    // Overrules default ringtone
                    Uri soundUri = null;
                    // The contact's own settings are used when its policy is loaded with custom
                    // notifications enabled. Otherwise the "settings_global" policy is used.
                    VibrationPreference.Type vibrationType = VibrationPreference.Type.TYPE_OFF;
                    SqlPolicyStore sqlPolicyStore = new SqlPolicyStore();
                    // sipUri must be non-null for non-video ringing.
                    Policy contactPolicy = sqlPolicyStore.queryPolicy(sipUri.getUser(), 0);
                    if (contactPolicy.loaded && contactPolicy.enableCustomNotification) {
                            soundUri = contactPolicy.getSoundUri();
                            vibrationType = contactPolicy.callVibrate;
                    } else {
                            Policy policy = sqlPolicyStore.queryPolicy("settings_global", 0);
                            soundUri = policy.getSoundUri();
                            vibrationType = policy.callVibrate;
                    }

                    sipAudioManager.holdThread = sipAudioManager.new RingerThread(soundUri);
                    sipAudioManager.holdThread.vibrationType = vibrationType;
                    sipAudioManager.holdThread.start();
                    sipAudioManager.ringThread = sipAudioManager.holdThread;
                }

                // Transient focus on the voice call stream is requested even when a ring thread
                // was already running.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                break;
            }
            case DIALING: {
                sipAudioManager.startDialing();
                break;
            }
            case CLOSE_AFTER_MERGE: {
                // Same as CLOSE but without the closing beep, and skipped when the call is already
                // closed.
                if(audioMode==AudioMode.CLOSE) {
                    break;
                }
                sipAudioManager.stopHold();
                sipAudioManager.stopRinging();
                sipAudioManager.stopDialing();
                sipAudioManager.stopBeepBeep();
                break;
            }
            case CLOSE: {
                // The guard keeps the closing beep from playing again on a repeated CLOSE.
                if(audioMode==AudioMode.CLOSE) {
                    break;
                }
                sipAudioManager.stopHold();
                sipAudioManager.stopRinging();
                sipAudioManager.stopDialing();
                sipAudioManager.stopBeepBeep();
                sipAudioManager.startMediaPlayer(sipAudioManager.getResourceUri(R.raw.beepbeep1s), AudioManager.STREAM_VOICE_CALL, false);
                break;
            }
            case STOP: {
                if(audioMode==AudioMode.STOP) {
                    break;
                }

                sipAudioManager.stopHold();
                sipAudioManager.stopRinging();
                sipAudioManager.stopDialing();

                sipAudioManager.stopBeepBeep();

                break;
            }
            case ACTIVE: {

                // On a repeated ACTIVE, audio is resumed through onStart() when the speakerphone
                // is allowed and the call is not video; otherwise music on hold is stopped. The
                // first ACTIVE stops hold, ringing, dialing and beep tones.
                if(audioMode==AudioMode.ACTIVE) {
                    if (speakerphoneAllowed && !isVideo) {
                        sipAudioManager.onStart();
                    } else {
                        sipAudioManager.stopMusicOnHold();
                    }
                } else {
                    sipAudioManager.stopHold();
                    sipAudioManager.stopRinging();
                    sipAudioManager.stopDialing();
                    sipAudioManager.stopBeepBeep();
                }


                break;
            }
        }
        // Recorded for every mode, including NONE, which has no case. The guards above compare
        // against this value.
        this.audioMode = mode;
    }
    public static enum AudioMode {
        NONE,
        RINGING,
        DIALING,
        ACTIVE,
        STOP,
        CLOSE,
        CLOSE_AFTER_MERGE


    }
    public AudioMode audioMode = AudioMode.NONE;

    public boolean speakerphoneAllowed = true;
    /** The speaker the user asked for while switching devices is not allowed. */
    public boolean speakerRequested;
    /** False while a GSM call is off-hook and holds the SIP call. */
    public boolean active = true;

    /** AudioDevice is the names of possible audio devices that we currently
     * support.
     */
    public static enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE }

    /** AudioManager state. */
    public interface AudioCallback{
    }
}
