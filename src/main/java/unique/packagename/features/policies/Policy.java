package unique.packagename.features.policies;

import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.policy.db.SqlPolicyStore;
import unique.packagename.settings.preference.PopupNotificationPreference;
import unique.packagename.settings.preference.VibrationPreference;

/**
 * Notification, mute and chat settings of one contact or group (a row of the "policies" table).
 * type 0 is a contact / one-to-one chat, 1 a group chat; identify "settings_global" holds the
 * defaults of each type.
 */
public class Policy {

    // Mute periods in hours, in the order of the mute choices: 8 hours, 7 days, 1 year
    public static final int[] MUTE_PERIODS = {8, 7 * 24, 365 * 24};

    /**
     * Event type to policy type: group chat events (4) use group policies, everything else the
     * contact policy.
     */
    public static final Map<Integer, Integer> typesByEvent = new HashMap<Integer, Integer>();

    static {
        for (int eventType = 0; eventType <= 10; eventType++) {
            typesByEvent.put(eventType, eventType == 4 ? 1 : 0);
        }
    }

    public String identify;
    public int type;
    public boolean enableCustomNotification;
    public String messageRingtone;
    public VibrationPreference.Type messageVibrate = VibrationPreference.Type.TYPE_DEFAULT;
    public PopupNotificationPreference.Type messagePopupNotification = PopupNotificationPreference.Type.TYPE_NO_POPUP;
    // the policies column is NOT NULL (default ''), so a new policy starts with no colour as ''
    public String messageLightHexText = "";
    public String callRingtone;
    public VibrationPreference.Type callVibrate = VibrationPreference.Type.TYPE_DEFAULT;
    public boolean saveIncomingMedia;
    // muted until this time
    public Date mute = new Date(0);
    // one of MUTE_PERIODS, 0 when none
    public int mutePeriod;
    // whether notifications still show (silently) while muted
    public boolean showNotifications = true;
    public String backgroundImage;
    // notification channel ids (Android O) of the chat and the group channel
    public String messageId;
    public String groupId;
    // true once read from the table
    public boolean loaded;

    public Policy(String identify, int type) {
        this.identify = identify;
        this.type = type;
    }

    public boolean isShowNotifications() {
        return showNotifications;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    /**
     * Sets the chat wallpaper; an existing one is kept unless replace is set.
     */
    public void setBackgroundImage(String image, boolean replace) {
        if (replace || TextUtils.isEmpty(backgroundImage)) {
            backgroundImage = image;
        }
    }

    public Uri resolveUri(String value) {
        return TextUtils.isEmpty(value) ? null : Uri.parse(value);
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public boolean isMuted() {
        return mute != null && mute.after(new Date());
    }

    /**
     * Sets the mute period from a mute choice (index into MUTE_PERIODS); other values clear it.
     */
    public void setMuteType(int muteType) {
        mutePeriod = muteType >= 0 && muteType < MUTE_PERIODS.length ? MUTE_PERIODS[muteType] : 0;
    }

    /**
     * Unmutes.
     */
    public void reset() {
        mute = new Date(0);
        mutePeriod = 0;
        showNotifications = true;
    }

    // Not muted, or muted with notifications still shown
    public boolean shouldNotify() {
        return !isMuted() || showNotifications;
    }

    public boolean isSilent() {
        return isMuted();
    }

    /**
     * The LED colour from messageLightHexText, or null when none is set or it is not a colour.
     */
    public Integer getValue() {
        if (TextUtils.isEmpty(messageLightHexText)) {
            return null;
        }
        try {
            return Color.parseColor(messageLightHexText);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isEnabled() {
        return getValue() != null;
    }

    // Message tone, the default notification sound when none is set
    public Uri getMessageSoundUri() {
        return TextUtils.isEmpty(messageRingtone) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(messageRingtone);
    }

    // Call ringtone, the default ringtone when none is set
    public Uri getSoundUri() {
        return TextUtils.isEmpty(callRingtone) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) : Uri.parse(callRingtone);
    }

    /**
     * A new group channel id: Android O keeps a deleted channel's sound and vibration, so a changed
     * channel needs a new id ("<identify>:::Groups:::<n+1>").
     */
    public void resetGroup() {
        groupId = nextChannelId(groupId, "Groups");
    }

    // The group (type 1) channel id when there is none yet
    public void createPrimaryChannelId(String name) {
        groupId = nextChannelId(name, "Groups");
    }

    // The chat channel id when there is none yet
    public void createSecondaryChannelId(String name) {
        messageId = nextChannelId(name, "Chats");
    }

    public static String nextChannelId(String current, String group) {
        if (TextUtils.isEmpty(current)) {
            return ":::" + group + ":::1";
        }
        String[] parts = current.split(":::");
        if (parts.length == 3) {
            try {
                return parts[0] + ":::" + parts[1] + ":::" + (Long.parseLong(parts[2]) + 1L);
            } catch (NumberFormatException ignore) {
            }
        }
        return current + ":::" + group + ":::1";
    }

    // Re-reads this policy from the table
    public void load() {
        new SqlPolicyStore().load(this);
    }

    public void save() {
        new SqlPolicyStore().save(this);
    }

    /**
     * What identifies a policy: identify (login or group number) and type; passed between screens
     * in intents and bundles.
     */
    public static class FetchValues {
        public final String identify;
        public final int type;

        public FetchValues(String identify, int type) {
            this.identify = identify;
            this.type = type;
        }

        public static void saveToBundle(Bundle bundle, FetchValues values) {
            bundle.putString("policy_identify", values.identify);
            bundle.putInt("policy_type", values.type);
        }

        public static void saveToIntent(Intent intent, FetchValues values) {
            intent.putExtra("policy_identify", values.identify);
            intent.putExtra("policy_type", values.type);
        }

        public static FetchValues fromArguments(Bundle bundle) {
            return new FetchValues(bundle.getString("policy_identify"), bundle.getInt("policy_type", 0));
        }

        public static FetchValues fromIntent(Intent intent) {
            return new FetchValues(intent.getStringExtra("policy_identify"), intent.getIntExtra("policy_type", 0));
        }
    }
}
