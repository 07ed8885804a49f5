/*
 * Settings screen for global notification defaults that adds group chat tone, light, vibration and
 * popup preferences to the message and call ones it inherits. initPolicy loads two
 * "settings_global" policies, 0 into the inherited policy and 1 into policy2, and pushes policy2's
 * values into the preferences and widgets. Later edits to group chat keys are copied into policy2
 * by onSharedPreferenceChanged, while other keys go to the superclass. finish rebuilds the group
 * chat notification channel on Android O and later, then saves policy2. initPolicy, bindListeners
 * and the change handler dereference the group chat fields, so they depend on bindPreferences
 * having run first.
 */
package unique.packagename.settings;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;

import com.netlive.pbx.R;

import app.policy.db.SqlPolicyStore;
import app.preferences.NotificationSettingsListener;

import unique.packagename.contacts.CustomNotificationsActivity;
import unique.packagename.features.policies.Policy;
import unique.packagename.settings.preference.PopupNotificationPreference;
import unique.packagename.settings.preference.VibrationPreference;

@SuppressWarnings("deprecation")
public class SettingsNotificationsActivity extends CustomNotificationsActivity {

    /**
     * Looked up by key in bindPreferences; they stay null until then.
     */
    public RingtonePreference groupChatTone;
    public ListPreference groupChatLight;
    public VibrationPreference groupChatVibration;
    public PopupNotificationPreference groupChatPopup;

    /**
     * Group chat policy; preference changes update it in memory, and it is saved only in finish.
     */
    public Policy policy2;

    /**
     * Intentionally does nothing on this screen.
     */
    @Override
    public void loadFetchValues() {
    }

    @Override
    public void initPolicy() {

        final SqlPolicyStore policyStore = new SqlPolicyStore();
        policy = policyStore.queryPolicy("settings_global", 0);
        final SharedPreferences.Editor editor = prefs.edit();
        writePreferences(editor);

        policy2 = policyStore.queryPolicy("settings_global", 1);
        // The tone goes through the editor, while light, vibration and popup are set directly on
        // their widgets.
        editor.putString(groupChatTone.getKey(), policy2.messageRingtone);
        groupChatLight.setValue(policy2.messageLightHexText);
        groupChatVibration.setSelectedOption(policy2.messageVibrate);
        groupChatPopup.setSelectedOption(policy2.messagePopupNotification);

        // apply updates the in-memory preferences at once, so refreshSummaries already sees the
        // new tone.
        editor.apply();
        refreshSummaries();

        // The group channel belongs to the group chat policy, which is the one saved in finish.
        policy2.setGroupId("globalGroups:::Groups:::1");
        policy.setMessageId("globalMessage:::Chats:::1");
    }

    /**
     * Also used as the channel name when finish creates the group chat channel.
     */
    @Override
    public String getContactName() {
        return "Default";
    }

    /**
     * Only writes the preference. policy2.messageRingtone follows when the change reaches
     * onSharedPreferenceChanged.
     */
    public static void saveRingtone(final SettingsNotificationsActivity activity, final String uri) {
        SharedPreferences.Editor editor = activity.prefs.edit();
        editor.putString(activity.groupChatTone.getKey(), uri);
        editor.apply();
    }

    /**
     * From Android O on, a channel's sound and vibration cannot be changed after creation. So a
     * channel in group "Groups" with policy2's id is deleted, gets a new id, and is recreated with
     * policy2's tone and vibration. If none matches, a channel with policy2's id is created.
     */
    @Override
    public void finish() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            boolean chatPolicyExists = false;
            // Only a channel in group "Groups" whose id equals policy2's current groupId is
            // replaced.
            for (NotificationChannel channel : mNotificationManager.getNotificationChannels()) {
                if (channel.getGroup() != null && channel.getGroup().equals("Groups")) {
                    if (channel.getId().equals(policy2.groupId)) {
                        mNotificationManager.deleteNotificationChannel(policy2.groupId);
                        // The replacement channel is created under the new groupId from
                        // resetGroup, because a deleted channel's settings cannot be changed by
                        // recreating it under the same id.
                        policy2.resetGroup();
                        NotificationChannel customNotificationChannel = new NotificationChannel(policy2.groupId, getContactName(), NotificationManager.IMPORTANCE_DEFAULT);
                        customNotificationChannel.setShowBadge(true);
                        customNotificationChannel.setSound(policy2.getMessageSoundUri(), null);
                        // Vibration is on for every option except TYPE_OFF.
                        customNotificationChannel.enableVibration(!policy2.messageVibrate.equals(VibrationPreference.Type.TYPE_OFF));
                        customNotificationChannel.setGroup("Groups");
                        mNotificationManager.createNotificationChannel(customNotificationChannel);
                        chatPolicyExists = true;
                    }
                }
            }

            if (!chatPolicyExists) {
                NotificationChannel mChannel = new NotificationChannel(policy2.groupId, getContactName(), NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setShowBadge(true);
                mChannel.setSound(policy2.getMessageSoundUri(), null);
                mChannel.enableVibration(!policy2.messageVibrate.equals(VibrationPreference.Type.TYPE_OFF));
                mChannel.setGroup("Groups");
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
        // Runs on every API level and after the channel work, so the saved group id matches the
        // channel just created.
        policy2.save();
        super.finish();
    }

    @Override
    public void bindPreferences() {
        PreferenceScreen root = getPreferenceScreen();

        messageTone = (RingtonePreference) root.findPreference("custom_notifications_message_tone");
        callTone = (RingtonePreference) root.findPreference("custom_notifications_call_tone");
        // Left null here; it is the only inherited field this method does not look up.
        useCustomNotifications = null;
        callCategory = root.findPreference("custom_notifications_call_category");
        messageCategory = root.findPreference("custom_notifications_message_category");
        messageLight = (ListPreference) root.findPreference("custom_notifications_message_light");
        messageVibration = (VibrationPreference) root.findPreference("custom_notifications_message_vibration");
        messagePopup = (PopupNotificationPreference) root.findPreference("custom_notifications_message_popup_notification");
        callVibration = (VibrationPreference) root.findPreference("custom_notifications_call_vibration");

        groupChatTone = (RingtonePreference) root.findPreference("custom_notifications_group_chat_tone");
        groupChatLight = (ListPreference) root.findPreference("custom_notifications_group_chat_light");
        groupChatVibration = (VibrationPreference) root.findPreference("custom_notifications_group_chat_vibration");
        groupChatPopup = (PopupNotificationPreference) root.findPreference("custom_notifications_group_chat_popup_notification");
    }

    @Override
    public void bindListeners() {
        // Set before super.bindListeners, which binds the inherited preferences.
        groupChatTone.setOnPreferenceChangeListener(new NotificationSettingsListener(this));

        super.bindListeners();
    }

    /**
     * Group chat keys refresh their summary and copy the new value into policy2, with the tone
     * handled by updateRingtone. Every other key falls through to the superclass.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (groupChatTone.getKey().equals(key)) {
            updateRingtone();
        } else if (groupChatLight.getKey().equals(key)) {
            updateLightSummary();
            policy2.messageLightHexText = groupChatLight.getValue();
        } else if (groupChatVibration.getKey().equals(key)) {
            groupChatVibration.setSummary(groupChatVibration.getEntry());
            policy2.messageVibrate = groupChatVibration.getSelectedType();
        } else if (groupChatPopup.getKey().equals(key)) {
            groupChatPopup.setSummary(groupChatPopup.getEntry());
            policy2.messagePopupNotification = groupChatPopup.getSelectedType();
        } else {
            super.onSharedPreferenceChanged(sharedPreferences, key);
        }
    }

    @Override
    public int getPreferenceResource() {
        return R.xml.settings_notifications;
    }

    @Override
    public String getToolbarTitle() {
        return getString(R.string.settings_notifications);
    }

    @Override
    public void refreshSummaries() {
        String ringtoneValue = getRingtoneValue();
        groupChatTone.setSummary(getToneTitle(ringtoneValue));
        updateLightSummary();
        groupChatVibration.setSummary(groupChatVibration.getEntry());
        groupChatPopup.setSummary(groupChatPopup.getEntry());
        super.refreshSummaries();
    }

    /**
     * When the key is unset, falls back to the system default notification sound URI.
     */
    public final String getRingtoneValue() {
        return prefs.getString(groupChatTone.getKey(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
    }

    public final void updateRingtone() {
        String ringtoneValue = getRingtoneValue();
        groupChatTone.setSummary(getToneTitle(ringtoneValue));
        policy2.messageRingtone = getRingtoneValue();

    }

    /**
     * getEntry is null when the value matches no entry. That case and an empty entry both show the
     * "none" string.
     */
    public final void updateLightSummary() {
        CharSequence lightValue = groupChatLight.getEntry();
        CharSequence displayValue = TextUtils.isEmpty(lightValue) ? getContext().getString(R.string.messages_light_string_none) : lightValue;
        groupChatLight.setSummary(displayValue);
    }
}
