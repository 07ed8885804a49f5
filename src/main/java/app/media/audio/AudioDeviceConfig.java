/*
 * Chooses audio settings for the running Android device. A static table maps a key of lowercased
 * model and OS release to an AudioSettings object. getSettings builds that key from Build.MODEL
 * and Build.VERSION.RELEASE, tries the exact release, then the same model with platform "any",
 * then shared defaults, and caches the result in currentSettings. AudioSettings holds a bit mask
 * of hacks, a sample rate, a mic gain and two mode numbers. Its audio mode is either fixed per
 * device or resolved at run time by reading AudioManager constants through reflection.
 */
package app.media.audio;

import android.media.AudioManager;
import android.os.Build;

import java.util.HashMap;

import common.util.log.Logger;
import app.util3.AppConfig;

public class AudioDeviceConfig {
    /**
     * Shared fallback returned for unknown devices; every such caller receives this same instance.
     */
    public static final AudioSettings defaultSettings;
    /**
     * Null means not yet resolved; the first getSettings call fills it, and setting it back to
     * null forces a fresh lookup.
     */
    public static AudioSettings currentSettings;
    /**
     * Equality uses both model and platform, so one model can have an "any" entry beside
     * per-release entries, as gt-i9100 does.
     */
    public static HashMap<DeviceKey, AudioSettings> deviceSettings;
    public static NoiseSuppressionSettings noiseSuppression;

    static {
        // The map must exist before the registerSettings calls below, which read and write it.
        deviceSettings = new HashMap<DeviceKey, AudioSettings>();
        currentSettings = null;
        defaultSettings = new AudioSettings();

        noiseSuppression = new NoiseSuppressionSettings(40, 0.8f, 0.6f);

        // Each entry starts from a fresh AudioSettings with the constructor defaults, including
        // hacks 4 or 0 depending on AppConfig.isNexusOrSamsung(); for example, addHacks(3) then
        // gives 4 | 3 = 7 or 0 | 3 = 3.
        AudioSettings settings = new AudioSettings();
        settings.addHacks(3);
        settings.openSlMode = 0;
        // The one-argument key covers every release of the model; an entry with an exact release
        // string, like the ones below, wins for that release.
        registerSettings(new DeviceKey("gt-i9000"), settings);

        settings = new AudioSettings();
        settings.addHacks(2);
        settings.openSlMode = 0;
        settings.audioMode = 0;
        registerSettings(new DeviceKey("gt-i9000", "2.2"), settings);

        settings = new AudioSettings();
        settings.addHacks(3);
        settings.openSlMode = 0;
        settings.audioMode = 2;
        settings.micGain = 0.8f;
        registerSettings(new DeviceKey("gt-i9000", "2.2.1"), settings);

        settings = new AudioSettings();
        settings.addHacks(1);
        settings.openSlMode = 0;
        settings.audioMode = 2;
        settings.micGain = 0.2f;
        registerSettings(new DeviceKey("gt-i9000", "2.3.3"), settings);

        settings = new AudioSettings();
        settings.addHacks(3);
        settings.openSlMode = 0;
        settings.audioMode = 2;
        settings.micGain = 0.8f;
        registerSettings(new DeviceKey("gt-i9000", "2.3.4"), settings);

        // Traced: with default hacks 4, removeHacks(1) leaves 4 and addHacks(2) makes 6; with
        // default 0 the result is 2.
        settings = new AudioSettings();
        settings.removeHacks(1);
        settings.addHacks(2);
        settings.openSlMode = 0;
        settings.audioMode = 0;
        settings.micGain = 0.8f;
        registerSettings(new DeviceKey("gt-i9000", "2.3.6"), settings);

        settings = new AudioSettings();
        settings.openSlMode = 0;
        registerSettings(new DeviceKey("shv-e110"), settings);

        settings = new AudioSettings();
        settings.openSlMode = 0;
        registerSettings(new DeviceKey("shv-e160"), settings);

        settings = new AudioSettings();
        settings.addHacks(1);
        settings.audioMode = 0;
        registerSettings(new DeviceKey("gt-i9001"), settings);

        settings = new AudioSettings();
        settings.addHacks(1);
        settings.openSlMode = 0;
        settings.audioMode = 0;
        registerSettings(new DeviceKey("gt-i9001", "2.3.3"), settings);

        settings = new AudioSettings();
        settings.addHacks(1);
        registerSettings(new DeviceKey("gt-i9003"), settings);

        settings = new AudioSettings();
        settings.sampleRate = 16000;
        registerSettings(new DeviceKey("gt-i9070"), settings);

        settings = new AudioSettings();
        settings.openSlMode = 0;
        registerSettings(new DeviceKey("shv-e110s"), settings);

        settings = new AudioSettings();
        settings.openSlMode = 2;
        registerSettings(new DeviceKey("gt-i9100", "2.3.3"), settings);

        settings = new AudioSettings();
        settings.openSlMode = 0;
        settings.micGain = 2.0f;
        registerSettings(new DeviceKey("gt-i9100", "4.0.3"), settings);

        settings = new AudioSettings();
        settings.audioMode = 2;
        settings.sampleRate = 44100;
        registerSettings(new DeviceKey("gt-s5300"), settings);

        settings = new AudioSettings();
        settings.audioMode = 2;
        settings.sampleRate = 44100;
        registerSettings(new DeviceKey("gt-s5360"), settings);

        settings = new AudioSettings();
        settings.audioMode = 0;
        registerSettings(new DeviceKey("gt-s5361"), settings);

        settings = new AudioSettings();
        settings.audioMode = 0;
        registerSettings(new DeviceKey("gt-s5362"), settings);

        settings = new AudioSettings();
        settings.audioMode = 2;
        registerSettings(new DeviceKey("gt-s5363"), settings);

        settings = new AudioSettings();
        settings.audioMode = 2;
        registerSettings(new DeviceKey("gt-s6102"), settings);

        settings = new AudioSettings();
        settings.openSlMode = 0;
        registerSettings(new DeviceKey("gt-p1000"), settings);

        settings = new AudioSettings();
        settings.openSlMode = 0;
        registerSettings(new DeviceKey("gt-p1010"), settings);

        settings = new AudioSettings();
        settings.openSlMode = 0;
        registerSettings(new DeviceKey("nexus s"), settings);

        settings = new AudioSettings();
        settings.openSlMode = 0;
        registerSettings(new DeviceKey("nexus s 4g"), settings);

        settings = new AudioSettings();
        settings.openSlMode = 0;
        registerSettings(new DeviceKey("desire"), settings);

        settings = new AudioSettings();
        settings.openSlMode = 0;
        settings.micGain = 0.4f;
        registerSettings(new DeviceKey("desire hd", "2.3.3"), settings);

        // With defaults of 4 or 0, removeHacks(2) leaves hacks unchanged, so these entries differ
        // from the defaults only in audioMode.
        settings = new AudioSettings();
        settings.removeHacks(2);
        settings.audioMode = 0;
        registerSettings(new DeviceKey("mb525"), settings);

        settings = new AudioSettings();
        settings.removeHacks(2);
        settings.audioMode = 0;
        registerSettings(new DeviceKey("mb860"), settings);

        settings = new AudioSettings();
        settings.removeHacks(2);
        settings.audioMode = 0;
        registerSettings(new DeviceKey("me860"), settings);

        settings = new AudioSettings();
        settings.audioMode = 0;
        registerSettings(new DeviceKey("lt26i"), settings);

        settings = new AudioSettings();
        settings.audioMode = 2;
        registerSettings(new DeviceKey("gt-i5800"), settings);

        settings = new AudioSettings();
        settings.openSlMode = 0;
        registerSettings(new DeviceKey("m18a"), settings);

        settings = new AudioSettings();
        settings.openSlMode = 0;
        registerSettings(new DeviceKey("sch-i510"), settings);

        settings = new AudioSettings();
        settings.openSlMode = 0;
        registerSettings(new DeviceKey("sch-i520"), settings);

        settings = new AudioSettings();
        settings.openSlMode = 0;
        registerSettings(new DeviceKey("adr6400l"), settings);

        settings = new AudioSettings();
        settings.openSlMode = 0;
        registerSettings(new DeviceKey("thunderbolt"), settings);

        settings = new AudioSettings();
        settings.openSlMode = 0;
        registerSettings(new DeviceKey("gt-p7510"), settings);

        settings = new AudioSettings();
        settings.audioMode = 0;
        registerSettings(new DeviceKey("htc one x", "4.0.4"), settings);

        // From here on, entries change only the sample rate, raising it from the default 16000 to
        // 32000.
        settings = new AudioSettings();
        settings.sampleRate = 32000;
        registerSettings(new DeviceKey("huawei y300-0100"), settings);

        settings = new AudioSettings();
        settings.sampleRate = 32000;
        registerSettings(new DeviceKey("huawei g510-0200"), settings);

        settings = new AudioSettings();
        settings.sampleRate = 32000;
        registerSettings(new DeviceKey("combo"), settings);

        settings = new AudioSettings();
        settings.sampleRate = 32000;
        registerSettings(new DeviceKey("lg-e610"), settings);

        settings = new AudioSettings();
        settings.sampleRate = 32000;
        // This model-wide gt-i9100 entry applies to every release except 2.3.3 and 4.0.3, which
        // have their own entries above.
        registerSettings(new DeviceKey("gt-i9100"), settings);

        settings = new AudioSettings();
        settings.sampleRate = 32000;
        registerSettings(new DeviceKey("st26i"), settings);

        settings = new AudioSettings();
        settings.sampleRate = 32000;
        registerSettings(new DeviceKey("mt500"), settings);

        settings = new AudioSettings();
        settings.sampleRate = 32000;
        registerSettings(new DeviceKey("n818"), settings);

        settings = new AudioSettings();
        settings.sampleRate = 32000;
        registerSettings(new DeviceKey("swipe sonic"), settings);

    }

    /**
     * For a repeated key, the later registration wins: the duplicate is logged as an error and put
     * then replaces the earlier settings.
     */
    public static void registerSettings(final DeviceKey deviceKey, final AudioSettings audioSettings) {
        if (AudioDeviceConfig.deviceSettings.containsKey(deviceKey)) {
            Logger.ErrorLogger.error("PJSIPAudio"
                    + "Devices duplicate configuration detected for " + deviceKey);
        }
        AudioDeviceConfig.deviceSettings.put(deviceKey, audioSettings);
    }

    /**
     * The lookup runs only while currentSettings is null. Example: a GT-I9000 on release 2.3.3
     * finds its exact entry, while on 2.3.5 the exact key misses and the (gt-i9000, any) entry
     * with hacks 3 added is used.
     */
    public static AudioSettings getSettings() {
        AudioSettings deviceSettings = AudioDeviceConfig.currentSettings;
        if (deviceSettings == null) {
            final String releaseName = Build.VERSION.RELEASE;
            final String modelName = Build.MODEL;
            final String s = "";
            String modelNameSafe;
            // Only the model is replaced by an empty string when null, so toLowerCase and
            // DeviceKey.hashCode have a value to work on; the release is used exactly as returned.
            if (modelName == null) {
                modelNameSafe = s;
            } else {
                modelNameSafe = modelName;
            }
            // Table keys are written in lower case, so the model is lowercased to match; the
            // release is compared exactly, so "2.3" does not match "2.3.3".
            String modelLower = modelNameSafe.toLowerCase();
            StringBuilder debugMessage = new StringBuilder();
            debugMessage.append("AudioDeviceConfiguration");
            debugMessage.append(" Current device:");
            DeviceKey deviceKey = new DeviceKey(modelLower, releaseName);
            debugMessage.append(deviceKey);
            Logger.ErrorLogger.debug(debugMessage.toString());

            AudioSettings settings = AudioDeviceConfig.deviceSettings.get(deviceKey);

            // Second try uses platform "any", the same value the one-argument DeviceKey
            // constructor stores.
            if (settings == null) {
                DeviceKey tempKey = new DeviceKey(modelLower, "any");
                settings = AudioDeviceConfig.deviceSettings.get(tempKey);
            }
            // Models with no entry at all fall back to the shared defaultSettings object.
            if (settings == null) {
                settings = AudioDeviceConfig.defaultSettings;
            }
            AudioDeviceConfig.currentSettings = settings;
        }
        return AudioDeviceConfig.currentSettings;
    }

    /**
     * audioMode -1, the default, or any value other than 0 and 2 makes getAudioMode resolve the
     * mode at run time; in this file hacks is changed only through addHacks and removeHacks.
     */
    public static class AudioSettings {
        public int audioMode;
        public int hacks;
        public float micGain;
        public int openSlMode;
        public int sampleRate;

        public AudioSettings() {
            this.sampleRate = 16000;
            this.audioMode = -1;
            this.openSlMode = 1;
            this.micGain = 1.0f;
            // This runs for every table entry during class initialization, so AppConfig is
            // consulted as soon as AudioDeviceConfig is first used.
            this.hacks = (AppConfig.isNexusOrSamsung() ? 4 : 0);
        }

        /**
         * Reads the static int MODE_IN_CALL_NETWORK from AudioManager by reflection; if the field
         * is missing or unreadable, it logs a warning and rethrows the error wrapped in a
         * RuntimeException, which resolveAudioMode catches.
         */
        public static int getInCallNetworkMode() {
            try {
                return AudioManager.class.getDeclaredField("MODE_IN_CALL_NETWORK").getInt(AudioManager.class);
            } catch (Exception exception) {
                StringBuilder debugMessage = new StringBuilder();
                debugMessage.append("PJSIPAudio");
                debugMessage.append(" MODE_IN_CALL_NETWORK obtain error: ");
                debugMessage.append(exception);
                Logger.ErrorLogger.warn(debugMessage.toString());
                throw new RuntimeException(exception);
            }
        }

        /**
         * Same reflective read for MODE_IN_COMMUNICATION, with the same warning log and wrapped
         * rethrow on failure.
         */
        public static int getInCommunicationMode() {
            try {
                return AudioManager.class.getDeclaredField("MODE_IN_COMMUNICATION").getInt(AudioManager.class);
            } catch (Exception exception) {
                StringBuilder debugMessage = new StringBuilder();
                debugMessage.append("PJSIPAudio");
                debugMessage.append(" MODE_IN_COMMUNICATION obtain error: ");
                debugMessage.append(exception);
                Logger.ErrorLogger.warn(debugMessage.toString());
                throw new RuntimeException(exception);
            }
        }

        /**
         * ORs bits into the mask and returns this for chaining; e.g. hacks 4 with addHacks(3)
         * becomes 7, and bits already set stay as they are.
         */
        public AudioSettings addHacks(final int n) {
            this.hacks |= n;
            return this;
        }

        /**
         * Clears the given bits; e.g. hacks 7 with removeHacks(1) becomes 6, and clearing bits
         * that are not set leaves the mask unchanged.
         */
        public AudioSettings removeHacks(final int n) {
            this.hacks &= ~n;
            return this;
        }

        /**
         * Depends only on the SDK level in AppConfig, never on this object's fields: level 9 or
         * higher gives true.
         */
        public boolean isOpenSlSupported() {
            return AppConfig.sdkVersion >= 9;
        }

        // Looks up the platform's in-call audio mode, falling back to a fixed mode when neither constant exists.
        public final int resolveAudioMode() {
            // mode keeps 0 unless a reflective read succeeds, because the assignment is skipped
            // when the getter throws.
            int mode = 0;
            boolean value;

            // MODE_IN_COMMUNICATION is tried first; MODE_IN_CALL_NETWORK is read only if that
            // fails, so a platform with both constants yields the first.
            try {
                mode = getInCommunicationMode();
                Logger.ErrorLogger.debug("PJSIPAudio" + " MODE_IN_COMMUNICATION present");
                value = true;
            } catch (Exception exception) {
                StringBuilder errorMessage = new StringBuilder();
                errorMessage.append("Error while obtaining MODE_IN_COMMUNICATION: ");
                errorMessage.append(exception);
                Logger.ErrorLogger.warn(errorMessage.toString());
                value = false;
            }

            boolean result = value;
            if (!value) {
                try {
                    mode = getInCallNetworkMode();
                    Logger.ErrorLogger.debug("PJSIPAudio" + " MODE_IN_CALL_NETWORK present");
                    result = true;
                } catch (Exception exception) {
                    StringBuilder errorMessage = new StringBuilder();
                    errorMessage.append("Error while obtaining MODE_IN_CALL_NETWORK: ");
                    errorMessage.append(exception);
                    Logger.ErrorLogger.warn(errorMessage.toString());
                }
            }

            // With neither constant found, mode still holds 0 here: it stays 0 when
            // AppConfig.isNexusOrSamsung() is true, whatever openSlMode is, and becomes 2
            // otherwise.
            if (!result) {
                if (AppConfig.isNexusOrSamsung()) {
                    if (this.openSlMode != 2 && !(this.isOpenSlSupported() && this.openSlMode == 1)) {
                        mode = 0;
                    }
                } else if (!AppConfig.isNexusOrSamsung()) {
                    mode = 2;
                }
            }
            return mode;
        }

        /**
         * Values 0 and 2 are returned unchanged; -1 and any other value go to resolveAudioMode, so
         * each such call repeats the reflective lookup and its logging.
         */
        public int getAudioMode() {
            int audioMode = this.audioMode;
            switch (audioMode) {
                default:
                    return this.resolveAudioMode();
                case 0:
                    return 0;
                case 2:
                    return 2;
                case -1:
                    return this.resolveAudioMode();
            }
        }

        @Override
        public String toString() {
            // Calls getAudioMode, so printing a setting with an unresolved mode triggers the
            // reflection lookup; open_sl_supported repeats the SDK check from isOpenSlSupported.
            return String.format("audio_mode:%d open_sl_supported:%b open_sl:%d hacks:%d mic:%f", this.getAudioMode(), AppConfig.sdkVersion >= 9, this.openSlMode, this.hacks, this.micGain);
        }
    }

    /**
     * Lookup key of model and platform; the one-argument constructor stores "any", the platform
     * getSettings uses for its second try.
     */
    public static class DeviceKey {
        public String model;
        public String platform;

        public DeviceKey(final String model) {
            this.model = model;
            this.platform = "any";
        }

        public DeviceKey(final String model, final String platform) {
            this.model = model;
            this.platform = platform;
        }

        @Override
        public boolean equals(final Object o) {
            // The type check comes first, so null and other types return false before the identity
            // check is reached.
            if (!(o instanceof DeviceKey)) {
                return false;
            }
            if (o == this) {
                return true;
            }
            final DeviceKey key = (DeviceKey) o;
            // This key's own model and platform are dereferenced, so a key holding a null field
            // throws here.
            return this.model.equals(key.model) && this.platform.equals(key.platform);
        }

        @Override
        public int hashCode() {
            // Hashes the model only, which agrees with equals because equal keys share a model;
            // the releases of one model land in one bucket and equals tells them apart.
            return this.model.hashCode();
        }

        @Override
        public String toString() {
            return String.format("Model:%s Platform:%s", this.model, this.platform);
        }
    }

    public static class NoiseSuppressionSettings {
        public float dereverbDecay;
        public float dereverbLevel;
        public int suppressionLevel;

        /**
         * Values are stored as given, with no range checks.
         */
        public NoiseSuppressionSettings(final int suppressionLevel, final float dereverbLevel, final float dereverbDecay) {
            this.suppressionLevel = suppressionLevel;
            this.dereverbLevel = dereverbLevel;
            this.dereverbDecay = dereverbDecay;
        }

        @Override
        public String toString() {
            return String.format("NoiseSuppression:%d DereverbLevel:%f DereverbDecay:%f", this.suppressionLevel, this.dereverbLevel, this.dereverbDecay);
        }
    }
}
