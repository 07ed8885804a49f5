/*
 * Picks the active profile from the "profiles" shared preferences, opens a SettingsStore named
 * after it, and exposes typed getters over that store's settings. A single shared instance is
 * built lazily by getInstance, which runs migrateSettings once on each new instance before handing
 * it out. resetInstance drops that instance, so the next getInstance re-reads the active profile
 * and migrates again. Most getters wrap the lookup in try/catch, so a missing setting or a failing
 * conversion yields a fixed fallback. A few use an explicit null check, and a few have no guard at
 * all. Some getters return constants and never touch the store.
 */
package unique.packagename.settings;

import common.util.log.Logger;
import app.util3.AppConfig;
import app.preferences.SettingsProvider;
import app.preferences.SettingsStore;
import app.util.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;

import unique.packagename.VippieApplication;
import unique.packagename.util.imageloader.AppImageLoader;

public class SettingsManagerImpl implements SettingsProvider {

    /**
     * getDefaultMediaSecurity returns the ordinal of SRTP_OPTIONAL, which is currently 1, so
     * reordering these constants changes that value.
     */
    public enum CallMEdiaSecurity {
        ENC_NONE,
        SRTP_OPTIONAL,
        SRTP_REQUIRED,
        ZRTP
    }

    /**
     * Assigned and cleared only under the SettingsManagerImpl.class lock in getInstance and
     * resetInstance.
     */
    public static SettingsManagerImpl instance;

    /**
     * Store for the active profile; every store-backed getter reads through store.settings.
     */
    public SettingsStore store;

    /**
     * "First" follows the key order of the map that getAll returns. For example, profiles
     * {work=true} opens the store "settings_work".
     */
    public SettingsManagerImpl(Context context) {
        // the active profile is the first one flagged true, otherwise "default"
        SharedPreferences profiles = context.getSharedPreferences("profiles", Context.MODE_PRIVATE);
        Map<String, ?> all = profiles.getAll();
        String profile = "default";
        if (!all.isEmpty()) {
            Iterator<String> iterator = all.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Keys whose value is false are skipped, and the break keeps the earliest true
                // key.
                if (profiles.getBoolean(key, false)) {
                    profile = key;
                    break;
                }
            }
        }
        // With no profile flagged true, the name becomes "settings_default".
        String db = "settings_" + profile;
        store = new SettingsStore(context, db);
    }

    /**
     * VippieApplication.appContext must already be set, since the constructor calls
     * getSharedPreferences on it. Construction and migration both happen inside the lock, so no
     * caller sees an unmigrated instance.
     */
    public static SettingsManagerImpl getInstance() {
        synchronized (SettingsManagerImpl.class) {
            if (instance == null) {
                Context context = VippieApplication.appContext;
                instance = new SettingsManagerImpl(context);
                //migrate the user settings if they are old
                instance.migrateSettings();
            }
            return instance;
        }
    }

    /**
     * A missing or unreadable version counts as 0. Any version below 2 clears the push
     * registration id's value and then sets the version to 2. For example, a stored 1 logs, clears
     * the id and writes 2, while a stored 2 does nothing. If the version setting itself is
     * missing, setIntValue throws and the error is logged. The version then stays below 2, so the
     * next new instance migrates again.
     */
    public final void migrateSettings() {
        int currentVersion;
        try {
            currentVersion = store.settings.get("settings_key_version_code").getIntValue();
        } catch (Exception e) {
            currentVersion = 0;
        }

        if (currentVersion < 2) {
            String v = String.format("SettingsManagerImpl settings version update from %d to %d ", currentVersion, 2);
            Logger.ErrorLogger.info(v);
            // Inside the outer block the version is 0 or 1, so this branch always runs.
            if (currentVersion <= 1) {
                Logger.ErrorLogger.info("SettingsManagerImpl settings version update 1->2: clearing push registration id");
                SettingsStore.Setting pushRegId = store.settings.get("settings_key_push_reg_id");
                if (pushRegId != null) {
                    pushRegId.value = "";
                }
            }
            /* now update the stored settings version */
            try {
                store.settings.get("settings_key_version_code").setIntValue(2);
            } catch (Exception e) {
                Logger.ErrorLogger.error("Error on setting Settings Version", e);
            }
        }
    }

    /**
     * Callers that still hold the old instance keep using its old store.
     */
    public static void resetInstance() {
        synchronized (SettingsManagerImpl.class) {
            instance = null;
        }
    }

    public SettingsStore getSettingsStore() {
        return store;
    }

    /**
     * There is no guard here, so a missing setting throws to the caller instead of falling back.
     * isForcedTurn and getTypePhoto behave the same way.
     */
    @Override
    public int getSipPort() {
        return store.settings.get("settings_key_sip_port").getIntValue();
    }

    /**
     * If the lookup yields no setting, reading .value throws and the catch returns "". The other
     * try/catch getters follow this pattern, each with its own fallback.
     */
    public String getSipServer() {
        try {
            return store.settings.get("settings_key_sip_server").value;
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public boolean isForcedTurn() {
        return store.settings.get("settings_key_forced_turn").getBooleanValue();
    }

    public String getTurnServer() {
        try {
            return store.settings.get("settings_key_turn_server").value;
        } catch (Exception e) {
            return "";
        }
    }

    public String getOutboundProxy() {
        try {
            return store.settings.get("settings_key_outbound_proxy").value;
        } catch (Exception e) {
            return "";
        }
    }

    public String getOwnMsisdnPrefix() {
        try {
            return store.settings.get("own_msisdn_prefix").value;
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String getUserName() {
        try {
            return store.settings.get("settings_key_user_name").value;
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String getDisplayName() {
        try {
            return store.settings.get("settings_key_display_name").value;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Does not use the store: it parses AppUtils.protocolCode("TLS") as an int, and a non-numeric
     * code or a failure gives 0.
     */
    @Override
    public int getTlsPort() {
        try {
            return Integer.parseInt(AppUtils.protocolCode("TLS"));
        } catch (Exception ex) {
            return 0;
        }
    }

    public String getPassword() {
        try {
            return store.settings.get("settings_key_password").value;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Falls back to true, so an unreadable setting leaves auto-start on.
     */
    @Override
    public boolean isServiceAutoStart() {
        try {
            return store.settings.get("settings_key_service_auto_start").getBooleanValue();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Constant 1, the ordinal of SRTP_OPTIONAL; it is not read from the store.
     */
    @Override
    public int getDefaultMediaSecurity() {
        return CallMEdiaSecurity.SRTP_OPTIONAL.ordinal();
    }

    public boolean isSaveMedia() {
        try {
            return store.settings.get("settings_key_save_media").getBooleanValue();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Uses a null check instead of a catch, so a present setting with a null value returns null
     * rather than "".
     */
    @Override
    public String getRegistrationUsername() {
        SettingsStore.Setting setting = store.settings.get("settings_key_registration_username");
        if (setting != null) {
            return setting.value;
        }

        return "";
    }

    @Override
    public boolean wasRegistered() {
        SettingsStore.Setting setting = store.settings.get("settings_key_was_registered");
        if (setting != null) {
            return setting.getBooleanValue();
        }

        return false;
    }

    @Override
    public String getExtension() {
        try {
            return store.settings.get("settings_key_extension").value;
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String getExtensions() {
        try {
            return store.settings.get("settings_key_extensions").value;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A stored true gives 2 and false gives 1. An unreadable setting also gives 2, the same as
     * true.
     */
    @Override
    public int getFrontCameraMode() {
        try {
            return store.settings.get("settings_key_video_front_camera").getBooleanValue() ? 2 : 1;
        } catch (Exception e) {
            return 2;
        }
    }

    public boolean isVideoTabletFix() {
        try {
            return store.settings.get("settings_key_video_tablet_fix").getBooleanValue();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isKeytonesEnabled() {
        try {
            return store.settings.get("settings_key_keytones").getBooleanValue();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Constant results that ignore the store.
     */
    @Override
    public boolean isFeatureEnabled() {
        return true;
    }

    public boolean isOptionalFeatureEnabled() {
        return false;
    }

    public boolean isExperimentalFeatureEnabled() {
        return false;
    }

    public String getOptionalValue() {
        return "";
    }

    public boolean isBluetoothEnabled() {
        try {
            return store.settings.get("settings_key_bluetooth").getBooleanValue();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isVibrationEnabled() {
        try {
            return store.settings.get("settings_key_vibration").getBooleanValue();
        } catch (Exception e) {
            return true;
        }
    }

    public String getCountryCode() {
        try {
            return store.settings.get("settings_key_country_code").value;
        } catch (Exception e) {
            return "";
        }
    }

    public String getCountryIso() {
        try {
            return store.settings.get("settings_key_country_iso").value;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Falls back to "vippie" only when the setting is absent.
     */
    public String getResellerDialerName() {
        SettingsStore.Setting setting = store.settings.get("reseller_dialer_name");
        if (setting != null) {
            return setting.value;
        } else {
            return "vippie";
        }
    }

    /**
     * The fallback comes from the static SettingsStore.firstAvatarCheck, not from a literal.
     */
    @Override
    public boolean isFirstAvatarCheck() {
        try {
            return store.settings.get("first_avatar_check").getBooleanValue();
        } catch (Exception e) {
            return SettingsStore.firstAvatarCheck;
        }
    }

    /**
     * The stored int indexes TypePhoto.values(), so only 0 to length-1 is valid. With three
     * constants, for example, 3 or -1 returns AppConfig.photoType. A missing setting throws.
     */
    public AppImageLoader.TypePhoto getTypePhoto() {
        int type = store.settings.get("type_photo").getIntValue();
        AppImageLoader.TypePhoto[] st = AppImageLoader.TypePhoto.values();
        if (st.length > type && type >= 0) {
            return st[type];
        } else {
            return AppConfig.photoType;
        }

    }

    public boolean isVideoPreviewHorizontalFlipFix() {
        try {
            return store.settings.get("settings_key_video_preview_horizontal_flip_fix").getBooleanValue();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isReadReceiptsEnabled() {
        try {
            return store.settings.get("settings_read_receipts_enabled").getBooleanValue();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * True only when the stored flag is true and AppConfig.apiLevel is at least 8. An absent
     * setting gives false, so the boxed result is never null.
     */
    @Override
    public Boolean isPushNotificationsEnabled() {
        SettingsStore.Setting setting = store.settings.get("settings_key_push_notifications");
        if (setting != null) {
            return setting.getBooleanValue() && AppConfig.apiLevel >= 8;
        }

        return false;
    }

}
