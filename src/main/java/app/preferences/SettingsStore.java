/*
 * Keeps a fixed registry of named settings, each held as a string with a default and a type code
 * that picks string, boolean or integer conversion. The constructor registers every key with its
 * default and then calls loadFromFile, which overwrites values from a private "key=value" file. If
 * that file cannot be found, loadFromFile imports values from the default SharedPreferences and
 * writes the file at once. Callers change values through setStringValue, setBooleanValue or the
 * Setting objects directly, and nothing reaches disk until save or saveToFile runs.
 * readFromPreferences and writeToPreferences copy only persistent settings to and from a
 * SharedPreferences instance.
 */
package app.preferences;

import app.util.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import app.util3.AppConfig;

import common.util.log.Logger;

import unique.packagename.VippieApplication;
import unique.packagename.settings.preference.AutoDownloadPreference;

public class SettingsStore {
	/**
	 * Serves only as the default of settings_key_transport in the constructor below.
	 */
	public static final String secureProtocol = AppUtils.protocolCode("TLS");
    public static final String balanceUrl = AppConfig.primaryName;
    /**
     * Declared as a boxed Boolean and unboxed when passed to the Setting(String, int, boolean)
     * constructor for first_avatar_check.
     */
    public static final Boolean firstAvatarCheck = true;
    public static final AutoDownloadPreference.Type autoDownloadImages = AutoDownloadPreference.Type.AUTODOWNLOAD_NEVER;
    /**
     * The chained assignments give all four media kinds the same default. The constructor stores
     * each one as its ordinal string in a type-1 setting, not as an enum.
     */
    public static final AutoDownloadPreference.Type autoDownloadAudio = autoDownloadImages;
    public static final AutoDownloadPreference.Type autoDownloadVideos = autoDownloadAudio;
    public static final AutoDownloadPreference.Type autoDownloadDocuments = autoDownloadVideos;

    /**
     * Maps each key to the Setting whose own key field holds the same string. It stays null until
     * the constructor fills it, and no key is added or removed after that.
     */
    public Map<String, Setting> settings = null;
    public Context context = null;
    /**
     * Passed to openFileInput and openFileOutput, so it names a file in the app's private files
     * directory rather than a path.
     */
    public String fileName = null;

    /**
     * Holds one value in string form whatever its type, so parsing happens only when
     * getBooleanValue or getIntValue is called.
     */
    public static class Setting {
        public String key = null;
        // 1 = string, 2 = boolean, 3 = integer
        public int type = -1;
        /**
         * Can be null, as for the ringtone defaults when the system reports no default ringtone
         * URI.
         */
        public String defaultValue = null;
        public String value = null;
        /**
         * Non-persistent settings are skipped by readFromPreferences and writeToPreferences but
         * are still written by saveToFile and read by loadFromFile.
         */
        public boolean persistent = true;

        /**
         * Each constructor starts value equal to defaultValue. The overload only controls how the
         * default becomes a string; the type code is stored as given, so the two need not match.
         */
        public Setting(String key, int type, String defaultValue) {
            this.key = key;
            this.type = type;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        /**
         * For example, new Setting(key, 2, false, false) stores "false" and is kept out of
         * SharedPreferences.
         */
        public Setting(String key, int type, boolean defaultValue, boolean persistent) {
            this.key = key;
            this.type = type;
            this.defaultValue = String.valueOf(defaultValue);
            this.value = this.defaultValue;
            this.persistent = persistent;
        }

        /**
         * Turns the int default into its decimal string, so 0 becomes "0".
         */
        public Setting(String key, int type, int defaultValue, boolean persistent) {
            this.key = key;
            this.type = type;
            this.defaultValue = String.valueOf(defaultValue);
            this.value = this.defaultValue;
            this.persistent = persistent;
        }

        public Setting(String key, int type, int defaultValue) {
            this.key = key;
            this.type = type;
            this.defaultValue = String.valueOf(defaultValue);
            this.value = this.defaultValue;
        }

        public Setting(String key, int type, boolean defaultValue) {
            this.key = key;
            this.type = type;
            this.defaultValue = String.valueOf(defaultValue);
            this.value = this.defaultValue;
        }

        public Setting(String key, int type, String defaultValue, boolean persistent) {
            this.key = key;
            this.type = type;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
            this.persistent = persistent;
        }

        /**
         * Boolean.parseBoolean gives true only for "true" in any letter case. Any other text, null
         * included, reads as false, so a corrupt value silently becomes false.
         */
        public boolean getBooleanValue() {
            return Boolean.parseBoolean(this.value);
        }

        public void setBooleanValue(boolean newValue) {
            this.value = String.valueOf(newValue);
        }

        /**
         * Integer.parseInt throws NumberFormatException for null or non-numeric text. Values come
         * from the file unchecked, so a bad line surfaces here rather than at load time.
         */
        public int getIntValue() {
            return Integer.parseInt(this.value);
        }

        public void setIntValue(int newValue) {
            this.value = String.valueOf(newValue);
        }

        /**
         * Restores a single setting. resetToDefaults does the same for every entry.
         */
        public void reset() {
            this.value = this.defaultValue;
        }

    }

    /**
     * Every key must be registered before loadFromFile runs, because that method only updates
     * existing entries and logs unknown keys. A key added to the file but not to this list is
     * therefore never loaded.
     */
    public SettingsStore(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;

        settings = new HashMap<String, Setting>();

        settings.put("settings_key_extensions", new Setting("settings_key_extensions", 1, ""));
        settings.put("settings_key_extension", new Setting("settings_key_extension", 1, ""));
        settings.put("settings_key_user_name", new Setting("settings_key_user_name", 1, ""));
        settings.put("settings_key_password", new Setting("settings_key_password", 1, ""));
        settings.put("settings_key_msisdn", new Setting("settings_key_msisdn", 1, ""));
        settings.put("settings_key_sip_instance", new Setting("settings_key_sip_instance", 1, "", false));
        // Type 3 with persistent false: the value is kept in the private file only and never
        // copied to or from SharedPreferences.
        settings.put("settings_key_reg_id", new Setting("settings_key_reg_id", 3, 0, false));
        settings.put("settings_key_country_code", new Setting("settings_key_country_code", 1, ""));
        settings.put("settings_key_country_iso", new Setting("settings_key_country_iso", 1, ""));
        settings.put("settings_key_display_name", new Setting("settings_key_display_name", 1, ""));
        settings.put("settings_key_sip_server", new Setting("settings_key_sip_server", 1, ""));
        settings.put("settings_disable_auto_server", new Setting("settings_disable_auto_server", 2, false));
        settings.put("settings_force_custom_server", new Setting("settings_force_custom_server", 2, false));
        // Type 1 built with an int: 5060 is stored as the string "5060". readFromPreferences and
        // writeToPreferences then treat it with getString and putString, not as an int.
        settings.put("settings_key_sip_port", new Setting("settings_key_sip_port", 1, 5060));
        settings.put("settings_key_save_calllogs_to_file", new Setting("settings_key_save_calllogs_to_file", 2, false));
        settings.put("settings_key_sip_tunnel_port", new Setting("settings_key_sip_tunnel_port", 1, 1305));
        settings.put("settings_key_sip_tunnel_remote_port", new Setting("settings_key_sip_tunnel_remote_port", 1, 6060));
        settings.put("settings_key_sip_tunnel_local_id", new Setting("settings_key_sip_tunnel_local_id", 1, "tunnel.provider.example"));
        settings.put("settings_key_sip_tunnel_remote_ip", new Setting("settings_key_sip_tunnel_remote_ip", 1, "tunnel.provider.example"));
        // The initial value of this key is the literal "GB".
        settings.put("region_iso",  new Setting("region_iso", 1, "GB"));
        settings.put("web_server_url",  new Setting("web_server_url", 1, "https://web.provider.example"));
        settings.put("provisioning_server_url",  new Setting("provisioning_server_url", 1, "https://provisioning.provider.example"));
        // Base of the nearby-places search and static map images (MapActivity, LocationEventData).
        settings.put("maps_api_url",  new Setting("maps_api_url", 1, "https://maps.googleapis.com"));
        settings.put("settings_key_tunnel_ids", new Setting("settings_key_tunnel_ids", 1, ""));
        settings.put("settings_key_tunnel_use_next", new Setting("settings_key_tunnel_use_next", 2, false));
        settings.put("settings_key_tunnel_current", new Setting("settings_key_tunnel_current", 3, 0));
        settings.put("settings_key_complex_connection_info", new Setting("settings_key_complex_connection_info", 1, ""));
        settings.put("settings_key_vsl_last_successfull_con", new Setting("settings_key_vsl_last_successfull_con", 1, ""));
        // The int 2 becomes the string "2" under type 1, like the other int-built type-1 entries
        // such as stun mode, default call and DTMF mode.
        settings.put("settings_key_sip_presence_publish_method", new Setting("settings_key_sip_presence_publish_method", 1, 2));
        settings.put("settings_key_auth_user_name", new Setting("settings_key_auth_user_name", 1, ""));
        settings.put("settings_key_outbound_proxy", new Setting("settings_key_outbound_proxy", 1, ""));
        settings.put("settings_key_stun_mode", new Setting("settings_key_stun_mode", 1, 1));
        settings.put("settings_key_stun_server", new Setting("settings_key_stun_server", 1, ""));
        settings.put("settings_key_enabled_ice", new Setting("settings_key_enabled_ice", 2, true));
        settings.put("settings_key_enabled_turn", new Setting("settings_key_enabled_turn", 2, true));
        settings.put("settings_key_turn_server", new Setting("settings_key_turn_server", 1, ""));
        // The TURN realm, user and password have non-empty literal defaults, unlike most
        // credential keys, which default to "".
        settings.put("settings_key_turn_realm", new Setting("settings_key_turn_realm", 1, "VoipTurn"));
        settings.put("settings_key_turn_username", new Setting("settings_key_turn_username", 1, "test"));
        settings.put("settings_key_turn_password", new Setting("settings_key_turn_password", 1, "1234"));
        settings.put("settings_key_allow_contact_rewrite", new Setting("settings_key_allow_contact_rewrite", 2, false));
        settings.put("settings_key_default_call", new Setting("settings_key_default_call", 1, 0));
        settings.put("settings_key_video_front_camera", new Setting("settings_key_video_front_camera", 2, true));
        settings.put("settings_key_video_tablet_fix", new Setting("settings_key_video_tablet_fix", 2, false));
        settings.put("settings_key_video_preview_horizontal_flip_fix", new Setting("settings_key_video_preview_horizontal_flip_fix", 2, false));
        settings.put("settings_key_audio_bitrate_enabled", new Setting("settings_key_audio_bitrate_enabled", 2, false));
        settings.put("settings_key_audio_bitrate", new Setting("settings_key_audio_bitrate", 1, 32));
        settings.put("settings_key_video_bitrate_enabled", new Setting("settings_key_video_bitrate_enabled", 2, false));
        settings.put("settings_key_video_bitrate", new Setting("settings_key_video_bitrate", 1, 512));
        // The string "0" is used here, so the default is the same text as an int-built "0" while
        // the String constructor is called.
        settings.put("settings_key_video_resolution", new Setting("settings_key_video_resolution", 1, "0"));
        settings.put("settings_key_video_frame_rate", new Setting("settings_key_video_frame_rate", 1, "0"));
        settings.put("settings_low_data_usage_enabled", new Setting("settings_low_data_usage_enabled", 2, false));
        // Looked up once per SettingsStore. If the system returns null, the default is null and
        // saveToFile skips the setting until a value is set.
        Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        settings.put("settings_key_ringtone", new Setting("settings_key_ringtone", 1, ringtoneUri == null ? null : ringtoneUri.toString()));
        // The same null handling applies to the notification sound used as the SMS default.
        Uri smsRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        settings.put("settings_sms_key_ringtone", new Setting("settings_sms_key_ringtone", 1, smsRingtoneUri == null ? null : smsRingtoneUri.toString()));
        settings.put("settings_key_keytones", new Setting("settings_key_keytones", 2, true));
        settings.put("settings_key_vibration", new Setting("settings_key_vibration", 2, true));
        settings.put("settings_key_bluetooth", new Setting("settings_key_bluetooth", 2, false));
		settings.put("settings_key_ec", new Setting("settings_key_ec", 2, true));
        settings.put("settings_key_voice", new Setting("settings_key_voice", 1, ""));
        settings.put("settings_voicemail_enabled", new Setting("settings_voicemail_enabled", 2, true));
        // The transport default comes from the static secureProtocol computed when the class
        // loads.
        settings.put("settings_key_transport", new Setting("settings_key_transport", 1, secureProtocol));
        settings.put("settings_key_call_security_mode", new Setting("settings_key_call_security_mode", 1, "0"));
        settings.put("settings_key_message_type", new Setting("settings_key_message_type", 1, 0));
        settings.put("settings_key_native_call_mode", new Setting("settings_key_native_call_mode", 1, 0));
        settings.put("settings_key_service_auto_start", new Setting("settings_key_service_auto_start", 2, true));
        settings.put("settings_key_G729", new Setting("settings_key_G729", 2, true));
        settings.put("settings_key_G722_16000", new Setting("settings_key_G722_16000", 2, true));
        settings.put("settings_key_PCMU_8000", new Setting("settings_key_PCMU_8000", 2, true));
        settings.put("settings_key_PCMA_8000", new Setting("settings_key_PCMA_8000", 2, true));
        settings.put("settings_key_SILK_8000", new Setting("settings_key_SILK_8000", 2, true));
        settings.put("settings_key_SILK_12000", new Setting("settings_key_SILK_12000", 2, false));
        settings.put("settings_key_SILK_16000", new Setting("settings_key_SILK_16000", 2, false));
        settings.put("settings_key_SILK_24000", new Setting("settings_key_SILK_24000", 2, false));
        settings.put("settings_key_GSM_8000", new Setting("settings_key_GSM_8000", 2, true));
        settings.put("settings_key_AMR_8000_1", new Setting("settings_key_AMR_8000_1", 2, true));
        settings.put("settings_key_AMR_WB_16000_1", new Setting("settings_key_AMR_WB_16000_1", 2, false));
        settings.put("settings_key_speex_16000", new Setting("settings_key_speex_16000", 2, false));
        settings.put("settings_key_speex_8000", new Setting("settings_key_speex_8000", 2, true));
        settings.put("settings_key_iLBC_8000", new Setting("settings_key_iLBC_8000", 2, false));
        settings.put("settings_key_H264_116", new Setting("settings_key_H264_116", 2, true));
        settings.put("settings_key_H264_117", new Setting("settings_key_H264_117", 2, false));
        settings.put("settings_key_H263_1998_115", new Setting("settings_key_H263_1998_115", 2, false));
        settings.put("settings_key_H263_34", new Setting("settings_key_H263_34", 2, false));
        settings.put("settings_key_activation_code", new Setting("settings_key_activation_code", 1, ""));
        settings.put("settings_key_sms_activation_code", new Setting("settings_key_sms_activation_code", 1, ""));
        // Defaults to true, unlike most flags on first use.
        settings.put("settings_key_sms_activation_code_is_read", new Setting("settings_key_sms_activation_code_is_read", 2, true));
        settings.put("settings_key_operator_code", new Setting("settings_key_operator_code", 1, ""));
        settings.put("settings_key_activation_timestamp", new Setting("settings_key_activation_timestamp", 1, "0"));
        settings.put("settings_key_activation_prefix_url", new Setting("settings_key_activation_prefix_url", 1, ""));
        settings.put("settings_key_activation_prefix_url_backup", new Setting("settings_key_activation_prefix_url_backup", 1, ""));
        settings.put("settings_key_dtmf_mode", new Setting("settings_key_dtmf_mode", 1, 0));
        settings.put("settings_key_native_calllog", new Setting("settings_key_native_calllog", 2, true));
        // The only non-persistent boolean flags are this one, was_sms_send, feedback_request_shown
        // and activated, built with the four-argument boolean constructor.
        settings.put("settings_key_was_registered", new Setting("settings_key_was_registered", 2, false, false));
        settings.put("settings_key_first_payment", new Setting("settings_key_first_payment", 2, true));
        // The default value is the key name itself, not an empty string.
        settings.put("settings_key_last_activated_username", new Setting("settings_key_last_activated_username", 1, "settings_key_last_activated_username"));
        settings.put("settings_key_advertisement_url", new Setting("settings_key_advertisement_url", 1, ""));
        settings.put("settings_key_balance_url", new Setting("settings_key_balance_url", 1, balanceUrl));
        settings.put("settings_key_log_sender_email", new Setting("settings_key_log_sender_email", 1, "", false));
        // firstAvatarCheck is unboxed here, so this behaves like the other boolean defaults.
        settings.put("first_avatar_check", new Setting("first_avatar_check", 2, firstAvatarCheck));
        settings.put("own_msisdn_prefix", new Setting("own_msisdn_prefix", 1, ""));
        settings.put("settings_key_callthru_enabled", new Setting("settings_key_callthru_enabled", 2, true));
        settings.put("settings_key_callthru_number", new Setting("settings_key_callthru_number", 1, ""));
        settings.put("settings_key_last_number_from_dialpad", new Setting("settings_key_last_number_from_dialpad", 1, ""));
        settings.put("settings_key_auto_answer_audio", new Setting("settings_key_auto_answer_audio", 2, false));
        settings.put("settings_key_auto_answer_video", new Setting("settings_key_auto_answer_video", 2, false));
        settings.put("settings_key_status_bar_custom_text", new Setting("settings_key_status_bar_custom_text", 1, ""));
        settings.put("settings_voicemail_attachment_email", new Setting("settings_voicemail_attachment_email", 1, ""));
        settings.put("settings_key_facebook_token", new Setting("settings_key_facebook_token", 1, "", false));
        // Non-persistent type-3 setting with default 0.
        settings.put("settings_key_facebook_expires", new Setting("settings_key_facebook_expires", 3, 0, false));
        settings.put("settings_key_was_sms_send", new Setting("settings_key_was_sms_send", 2, false, false));
        settings.put("settings_key_push_notifications", new Setting("settings_key_push_notifications", 2, true));
        settings.put("settings_key_pop_up_notifications", new Setting("settings_key_pop_up_notifications", 2, false));
        settings.put("settings_key_push_reg_id", new Setting("settings_key_push_reg_id", 1, ""));
        settings.put("last_contacts_verify", new Setting("last_contacts_verify", 1, ""));
        settings.put("settings_key_activation_code_md5", new Setting("settings_key_activation_code_md5", 1, ""));
        // A type-3 default of -1 stays numeric text ("-1"), so getIntValue parses it to -1.
        settings.put("settings_key_activation_code_mode", new Setting("settings_key_activation_code_mode", 3, -1));
        settings.put("settings_key_registration_username", new Setting("settings_key_registration_username", 1, ""));
        settings.put("settings_use_vippie_ringtone", new Setting("settings_use_vippie_ringtone", 2, true));
        settings.put("settings_use_vippie_sms_ring", new Setting("settings_use_vippie_sms_ring", 2, true));
        settings.put("settings_voicemail_attachment_email_checked", new Setting("settings_voicemail_attachment_email_checked", 2, false));
        settings.put("was_intro", new Setting("was_intro", 2, false));
        // This counter is kept in the file only, since persistent is false.
        settings.put("launch_counter", new Setting("launch_counter", 3, 0, false));
        settings.put("key_first_launch_date", new Setting("key_first_launch_date", 1, "0", false));
        // Stores the enum ordinal as an int. Reading it back as an enum depends on the enum's
        // constant order.
        settings.put("type_photo", new Setting("type_photo", 3, AppConfig.photoType.ordinal()));
        settings.put("feedback_request_shown", new Setting("feedback_request_shown", 2, false, false));
        // Default version code 1, non-persistent.
        settings.put("settings_key_version_code", new Setting("settings_key_version_code", 3, 1, false));
        settings.put("activated", new Setting("activated", 2, false, false));
        settings.put("settings_key_turn_from_api_disabled", new Setting("settings_key_turn_from_api_disabled", 2, false));
        settings.put("settings_key_forced_turn", new Setting("settings_key_forced_turn", 2, false));
        // The currency symbol, side and fraction digits act as display defaults.
        // currency_fraction_digits is a persistent int.
        settings.put("currency_symbol", new Setting("currency_symbol", 1, "$"));
        settings.put("settings_key_show_registration_icon", new Setting("settings_key_show_registration_icon", 2, false));
        settings.put("currency_on_left", new Setting("currency_on_left", 2, true));
        settings.put("currency_fraction_digits", new Setting("currency_fraction_digits", 3, 2));
        settings.put("has_referred", new Setting("has_referred", 2, false));
        settings.put("custom_notifications_conversation_tones", new Setting("custom_notifications_conversation_tones", 2, true));
        settings.put("settings_key_callback", new Setting("settings_key_callback", 2, true));
        // The privacy keys hold enum-like names as plain strings with default "TYPE_EVERYONE".
        settings.put("settings_key_call_privacy_last_seen", new Setting("settings_key_call_privacy_last_seen", 1, "TYPE_EVERYONE"));
        settings.put("settings_key_call_privacy_profile_photo", new Setting("settings_key_call_privacy_profile_photo", 1, "TYPE_EVERYONE"));
        settings.put("settings_key_call_privacy_status", new Setting("settings_key_call_privacy_status", 1, "TYPE_EVERYONE"));
        settings.put("settings_read_receipts_enabled", new Setting("settings_read_receipts_enabled", 2, true));
        settings.put("settings_key_save_media", new Setting("settings_key_save_media", 2, true));
        // The ordinals are written with Integer.toString into type-1 settings. Callers read them
        // as strings, not with getIntValue.
        settings.put("settings_key_data_images", new Setting("settings_key_data_images", 1, Integer.toString(autoDownloadImages.ordinal())));
        settings.put("settings_key_data_audio", new Setting("settings_key_data_audio", 1, Integer.toString(autoDownloadAudio.ordinal())));
        settings.put("settings_key_data_videos", new Setting("settings_key_data_videos", 1, Integer.toString(autoDownloadVideos.ordinal())));
        settings.put("settings_key_data_documents", new Setting("settings_key_data_documents", 1, Integer.toString(autoDownloadDocuments.ordinal())));
		settings.put("reseller_dialer_name", new Setting("reseller_dialer_name", 1, "exampledialer"));


        // Runs last, so file or SharedPreferences values replace the defaults set above.
        loadFromFile();
    }

    /**
     * Reads one "key=value" line per setting and splits at the first '='. Values may contain '='
     * but keys cannot. Lines with no '=' or starting with '=' are skipped. The file is UTF-8, as
     * saveToFile writes it.
     */
    public final void loadFromFile() {
        BufferedReader s = null;
        try {
            // openFileInput throws FileNotFoundException when the file does not exist yet, which
            // sends control to the import branch below.
            s = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8));
            for(;;) {
                String line = s.readLine();

                if (line == null) {
                    break;
                }

                // indexOf finds the first '='. For "a=b=c" the key is "a" and the value is "b=c".
                int position = line.indexOf('=');
                if (position > 0) {
                    String key = line.substring(0, position);
                    String value = line.substring(position + 1);
                    // The raw text is assigned whatever the setting's type, with no check that it
                    // parses as boolean or int.
                    Setting setting = this.settings.get(key);
                    if (setting != null) {
                        setting.value = value;
                    } else {
                        // Unknown keys are logged and dropped. They vanish from the file at the
                        // next save.
                        Logger.ErrorLogger.warn("Unknow setting: " + key);
                    }
                }
            }
        } catch (FileNotFoundException ignored) {
            // no settings file yet: take the values from the default shared preferences
			Logger.ErrorLogger.info("Loading settings for shared preferences");
            // Reads from the application-wide context rather than this.context, and copies only
            // persistent settings. Non-persistent ones keep their defaults.
            readFromPreferences(PreferenceManager.getDefaultSharedPreferences(VippieApplication.appContext));
            // Writes the imported values at once, so the next load takes the normal file path
            // instead of importing again.
            saveToFile();
        } catch (Exception e) {
            // Any other error stops reading. Lines already read keep their new values and the rest
            // keep their defaults.
            Logger.ErrorLogger.error(e);
        } finally {
            // The reader is null when openFileInput failed, so close is attempted only after a
            // successful open.
            if (s != null) {
                try {
                    s.close();
                } catch (Exception e) {
                    Logger.ErrorLogger.error(e);
                }
            }
        }
    }

	/**
	 * Has the same effect as saveToFile, including that errors are only logged.
	 */
	public void save() {
		saveToFile();
	}

    /**
     * Overwrites the whole file with every setting, non-persistent ones included, in HashMap
     * order. A setting with a null value is not written and keeps its default on reload. A value
     * containing a newline would split into an extra line on reload. Errors are only logged, so
     * callers cannot tell that a save failed.
     */
    public final void saveToFile() {
        DataOutputStream s = null;
        try {
            // MODE_PRIVATE truncates an existing file, so a failure midway leaves only the lines
            // written before it.
            s = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
            for (Setting setting : this.settings.values()) {
                if (setting.value == null) continue;
                // No escaping is applied, so the line is exactly key, '=' and the raw value.
                String line = setting.key + "=" + setting.value + "\n";
                s.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // The exception is logged and not rethrown, so the in-memory values stay as they were.
            Logger.ErrorLogger.error(e);
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (Exception e) {
                    Logger.ErrorLogger.error(e);
                }
            }
        }
    }

    /**
     * Succeeds only for a registered type-1 key. An unknown key or another type returns false and
     * changes nothing; for example, settings_key_enabled_ice is type 2, so this returns false for
     * it. Nothing is saved until save or saveToFile is called.
     */
    public boolean setStringValue(String key, String value) {
        Setting setting = settings.get(key);
        if (setting != null && setting.type == 1) {
            setting.value = value;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Accepts only registered type-2 keys and stores "true" or "false". Other keys or types return
     * false without a change, and it does not save.
     */
    public boolean setBooleanValue(String key, boolean value) {
        Setting setting = settings.get(key);
        if (setting != null && setting.type == 2) {
            setting.setBooleanValue(value);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each persistent setting takes the stored preference or, if none is stored, its own default.
     * Current in-memory values are therefore replaced even when the preference is missing.
     * Non-persistent settings keep whatever value they had.
     */
    public void readFromPreferences(SharedPreferences prefs) {
        for (Setting setting : this.settings.values()) {
            if (!setting.persistent) continue;
            switch (setting.type) {
                case 1:
                    // If the default is null, as for a missing ringtone, the value stays null when
                    // the preference is absent.
                    setting.value = prefs.getString(setting.key, setting.defaultValue);
                    break;
                case 2:
                    // getBoolean throws ClassCastException if the key is stored in the preferences
                    // under another type.
                    setting.setBooleanValue(prefs.getBoolean(setting.key, Boolean.parseBoolean(setting.defaultValue)));
                    break;
                case 3:
                    // Every type-3 default is built from an int, so parsing the default string
                    // succeeds here.
                    setting.setIntValue(prefs.getInt(setting.key, Integer.parseInt(setting.defaultValue)));
                    break;
            }
        }
    }

    /**
     * Puts every persistent setting into one Editor and commits once, so the preferences see all
     * of the changes or none.
     */
    public void writeToPreferences(SharedPreferences prefs) {
        Collection<Setting> allSettings = this.settings.values();

        SharedPreferences.Editor editor = prefs.edit();
        for (Setting setting : allSettings) {
            if (!setting.persistent) continue;
            switch (setting.type) {
                case 1:
                    // putString with a null value removes the key from the preferences.
                    editor.putString(setting.key, setting.value);
                    break;
                case 2:
                    editor.putBoolean(setting.key, setting.getBooleanValue());
                    break;
                case 3:
                    // Throws if the in-memory value is not numeric. For example, a file line
                    // "settings_key_tunnel_current=x" would abort the loop here before commit, so
                    // no preference would be written.
                    editor.putInt(setting.key, setting.getIntValue());
                    break;
            }
        }
        // commit writes synchronously and returns a success flag, which is ignored here.
        editor.commit();
    }

    /**
     * Resets every setting, non-persistent ones included, only in memory. Callers must call save
     * to make the reset last.
     */
    public void resetToDefaults() {
        Collection<Setting> allSettings = this.settings.values();
        for (Setting setting : allSettings) {
            setting.value = setting.defaultValue;
        }
    }
}
