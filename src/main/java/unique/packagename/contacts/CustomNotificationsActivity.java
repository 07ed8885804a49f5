/*
 * Edits notification settings kept in a Policy and pushes them into Android notification channels
 * when the screen closes. onCreate runs its steps in order: intent values are read into
 * fetchValues, preferences are looked up by key, listeners are attached, and then initPolicy loads
 * the Policy from SqlPolicyStore and copies it into SharedPreferences and the widgets. While the
 * activity is started, each shared-preference change refreshes a summary and copies the new value
 * back into the policy. finish rebuilds the matching notification channel on Android O and later,
 * then saves the policy.
 */
package unique.packagename.contacts;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;

import com.netlive.pbx.R;

import java.util.List;

import app.ui.SettingsActivity2;
import app.contacts.CustomNotificationPrefListener;
import app.contacts.CustomNotificationSecondPrefListener;
import app.policy.db.SqlPolicyStore;

import unique.packagename.features.policies.Policy;
import unique.packagename.settings.preference.PopupNotificationPreference;
import unique.packagename.settings.preference.VibrationPreference;

public class CustomNotificationsActivity extends SettingsActivity2 implements
        Preference.OnPreferenceClickListener , SharedPreferences.OnSharedPreferenceChangeListener {

    public RingtonePreference messageTone;
    public RingtonePreference callTone;
    public CheckBoxPreference useCustomNotifications;
    public String contactName;

    public ListPreference messageLight;
    public VibrationPreference messageVibration;
    public PopupNotificationPreference messagePopup;
    public VibrationPreference callVibration;
    public Preference messageCategory;
    public Preference callCategory;
    public Policy policy;
    public Policy.FetchValues fetchValues;

    public SharedPreferences prefs;

    public int getPreferenceResource() {
        return R.xml.contact_info_custom_notifications;
    }


    /**
     * Copies the stored policy into the UI. The checkbox flag and both ringtone URIs go through
     * the editor, because getCallTone and getMessageTone read tones back from SharedPreferences.
     * Light, vibration and popup are set on the widgets directly. Called from initPolicy during
     * onCreate, before onStart registers the change listener, so these writes do not feed back
     * into the policy.
     */
    public void writePreferences(SharedPreferences.Editor editor){
        if (useCustomNotifications != null) {
            editor.putBoolean(useCustomNotifications.getKey(), policy.enableCustomNotification);
            useCustomNotifications.setChecked(policy.enableCustomNotification);
            setCategoriesEnabled(policy.enableCustomNotification);

        }
        editor.putString(callTone.getKey(), policy.callRingtone);
        editor.putString(messageTone.getKey(), policy.messageRingtone);
        messageLight.setValue(policy.messageLightHexText);
        messageVibration.setSelectedOption(policy.messageVibrate);
        messagePopup.setSelectedOption(policy.messagePopupNotification);
        callVibration.setSelectedOption(policy.callVibrate);
    }

    public void updatePolicy(String login){
        policy.identify = login;
    }

    /**
     * Falls back to the system default ringtone URI when no tone is stored. An empty string stored
     * for silent is returned as is, and getToneTitle treats it as silent.
     */
    public final String getCallTone() {
        return prefs.getString(callTone.getKey(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
    }

    public String getContactName(){
           return contactName;
    }

    public final String getMessageTone() {
        return prefs.getString(messageTone.getKey(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
    }

    /**
     * On Android O and later a channel's sound and vibration are fixed once it is created, so
     * changed settings reach the system by deleting the policy's channel and creating one under a
     * new id. A non-zero fetchValues.type takes the group path, keyed by groupId in the "Groups"
     * channel group; type 0 or no fetchValues takes the chat path, keyed by messageId in "Chats".
     * The policy is saved on every finish, at any SDK level.
     */
    @Override
    public void finish() {
        NotificationChannel group;
        if(fetchValues!=null && fetchValues.type!=0) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                 boolean createGroup=false;
                // No notification has given this policy a channel yet: it gets one as NotificationService gives it.
                if (TextUtils.isEmpty(policy.groupId)) policy.createPrimaryChannelId(policy.identify);
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                List<NotificationChannel> notificationChannels=notificationManager.getNotificationChannels();
                // Only a channel in the "Groups" group whose id equals the current groupId is
                // replaced.
                for(NotificationChannel channel:notificationChannels) {
                    if(channel.getGroup() != null && channel.getGroup().equals("Groups")){
                        if(channel.getId().equals(policy.groupId)){
                            notificationManager.deleteNotificationChannel(policy.groupId);
                            // The replacement is built with policy.groupId as resetGroup leaves
                            // it, and createGroup keeps the fallback below from running.
                            policy.resetGroup();
                            createGroup = true;
                            group = new NotificationChannel(policy.groupId, getContactName(), NotificationManager.IMPORTANCE_DEFAULT);
                            group.setShowBadge(true);
                            group.setSound(policy.getMessageSoundUri(), null);
                            // Vibration is on unless message vibration is TYPE_OFF; the sound is
                            // the policy's message sound, with null audio attributes.
                            group.enableVibration(!policy.messageVibrate.equals(VibrationPreference.Type.TYPE_OFF));
                            group.setGroup("Groups");
                            notificationManager.createNotificationChannel(group);
                        }

                    }

                }
                // No existing channel matched, for example when the id was just created above, so
                // one is created under the current groupId.
                if(createGroup == false){
                    group = new NotificationChannel(policy.groupId, getContactName(), NotificationManager.IMPORTANCE_DEFAULT);
                    group.setShowBadge(true);
                    group.setSound(policy.getMessageSoundUri(), null);
                    group.enableVibration(!policy.messageVibrate.equals(VibrationPreference.Type.TYPE_OFF));
                    group.setGroup("Groups");
                    notificationManager.createNotificationChannel(group);
                }

            }

        }
        else {

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel chat;
                // No notification has given this policy a channel yet: it gets one as NotificationService gives it.
                if (TextUtils.isEmpty(policy.messageId)) policy.createSecondaryChannelId(policy.identify);
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
                // Same search as the group path, but in the "Chats" group and against messageId.
                for (NotificationChannel channel : notificationChannels) {
                    if (channel.getGroup() != null && channel.getGroup().equals("Chats")) {
                        if (channel.getId().equals(policy.messageId)) {
                            notificationManager.deleteNotificationChannel(policy.messageId);
                            // The replacement channel gets the next numeric suffix in its id
                            if (TextUtils.isEmpty(policy.messageId)) {
                                // With an empty id this gives ":::Chats:::1".
                                policy.messageId = policy.messageId + ":::" + "Chats" + ":::" + 1;
                            } else {
                                String currentId = policy.messageId;
                                // The suffix after the last colon is parsed and incremented, and
                                // the new id is the whole old id plus the new suffix:
                                // "a:::Chats:::3" becomes "a:::Chats:::3:::Chats:::4". An id with
                                // no colon is parsed whole, and a non-numeric suffix throws
                                // NumberFormatException.
                                long channelNumber = Long.parseLong(currentId.substring(currentId.lastIndexOf(":") + 1));
                                policy.messageId = policy.messageId + ":::Chats:::" + (channelNumber + 1L);
                            }
                            chat = new NotificationChannel(policy.messageId, getContactName(), NotificationManager.IMPORTANCE_DEFAULT);
                            chat.setShowBadge(true);
                            chat.setSound(policy.getMessageSoundUri(), null);
                            chat.enableVibration(!policy.messageVibrate.equals(VibrationPreference.Type.TYPE_OFF));
                            chat.setGroup("Chats");
                            notificationManager.createNotificationChannel(chat);
                        }

                    }

                }


                // Runs whether or not the loop already made a replacement. Creating a channel
                // whose id already exists does not add a second channel and leaves its sound and
                // vibration unchanged.
                chat = new NotificationChannel(policy.messageId, getContactName(), NotificationManager.IMPORTANCE_DEFAULT);
                chat.setShowBadge(true);
                chat.setSound(policy.getMessageSoundUri(), null);
                chat.enableVibration(!policy.messageVibrate.equals(VibrationPreference.Type.TYPE_OFF));
                chat.setGroup("Chats");
                notificationManager.createNotificationChannel(chat);

            }
        }
        // Saved after the channel ids are updated, so the new groupId or messageId is stored along
        // with the other settings.
        policy.save();
        super.finish();

    }

    /**
     * Called on a change or click of the call tone: shows the tone's title as the summary and
     * copies the URI into the policy, which finish saves.
     */
    public final void updateCallToneSummary() {
        String uriString = getCallTone();
        callTone.setSummary(getToneTitle(uriString));
        policy.callRingtone = getCallTone();

    }

    /**
     * Must run before initPolicy, which passes fetchValues to the store and reads its identify.
     */
    public void loadFetchValues() {
        fetchValues = Policy.FetchValues.fromIntent(getIntent());
    }

    public final void updateMessageToneSummary() {
        String uriString = getMessageTone();
        messageTone.setSummary(getToneTitle(uriString));
        policy.messageRingtone = getMessageTone();

    }

    /**
     * Looks each preference up by its XML key; a key missing from the resource leaves its field
     * null.
     */
    public void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        messageTone = (RingtonePreference) screen.findPreference("custom_notifications_message_tone");
        callTone = (RingtonePreference) screen.findPreference("custom_notifications_call_tone");
        useCustomNotifications = (CheckBoxPreference) screen.findPreference("use_custom_notifications");
        callCategory = screen.findPreference("custom_notifications_call_category");
        messageCategory = screen.findPreference("custom_notifications_message_category");
        messageLight = (ListPreference) screen.findPreference("custom_notifications_message_light");
        messageVibration = (VibrationPreference) screen.findPreference("custom_notifications_message_vibration");
        messagePopup = (PopupNotificationPreference) screen.findPreference("custom_notifications_message_popup_notification");
        callVibration = (VibrationPreference) screen.findPreference("custom_notifications_call_vibration");
    }

    public void bindListeners() {
        messageTone.setOnPreferenceChangeListener(new CustomNotificationPrefListener(this));
        callTone.setOnPreferenceChangeListener(new CustomNotificationSecondPrefListener(this));

        if (useCustomNotifications != null) {
            useCustomNotifications.setOnPreferenceClickListener(this);
        }

    }

    /**
     * Loads the stored policy for fetchValues, sets its identify to the intent's login, and
     * mirrors it into the preferences. Policies of type 1 lose the call category, so only message
     * settings are shown.
     */
    public void initPolicy() {
         policy = new SqlPolicyStore().fetchPolicy(fetchValues);
        updatePolicy(fetchValues.identify);
        SharedPreferences.Editor editor = prefs.edit();
        writePreferences(editor);
        editor.apply();
        if (policy.type == 1) {
            getPreferenceScreen().removePreference(callCategory);
        }
        refreshSummaries();
    }

    public final void updateCallVibrationSummary() {
        callVibration.setSummary(callVibration.getEntry());
    }


    /**
     * An empty entry, meaning the stored value matches none of the list values, shows the "none"
     * string instead.
     */
    public final void updateMessageLightSummary() {
        CharSequence currentValue = messageLight.getEntry();
        if (TextUtils.isEmpty(currentValue)) {
            currentValue = getString(R.string.messages_light_string_none);
        }
        messageLight.setSummary(currentValue);
    }


    public final void updateMessageVibrationSummary() {
        messageVibration.setSummary(messageVibration.getEntry());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getPreferenceResource());

         prefs = PreferenceManager.getDefaultSharedPreferences(this);

        loadFetchValues();

        bindPreferences();

        bindListeners();

        initPolicy();

        // contactName is read only after initPolicy; finish uses it as the channel name.
        contactName = getIntent().getStringExtra("EXTRA_NAME");
    }

    /**
     * Returns false so the preference's default click handling, such as opening the ringtone
     * picker, still runs. A checkbox click enables or disables both categories and records the new
     * flag in the policy.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (messageTone.getKey().equals(key)) {
            updateMessageToneSummary();

        } else if (callTone.getKey().equals(key)) {
            updateCallToneSummary();
        }
        else if (useCustomNotifications.getKey().equals(key)) {
            if (useCustomNotifications != null) {
                setCategoriesEnabled(useCustomNotifications.isChecked());
                policy.enableCustomNotification = useCustomNotifications.isChecked();

            }
        }
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (messageTone.getKey().equals(key)) {
           updateMessageToneSummary();
                           } else if (callTone.getKey().equals(key)) {
            updateCallToneSummary();
                               } else if (messageLight.getKey().equals(key)) {
            updateMessageLightSummary();
            policy.messageLightHexText = messageLight.getValue();

        } else if (messageVibration.getKey().equals(key)) {
           updateMessageVibrationSummary();
           policy.messageVibrate = messageVibration.getSelectedType();
        } else if (callVibration.getKey().equals(key)) {
            updateCallVibrationSummary();
            policy.callVibrate = callVibration.getSelectedType();
        }

        else if (messagePopup.getKey().equals(key)) {
            updateMessagePopupSummary();
            policy.messagePopupNotification = messagePopup.getSelectedType();
        }
    }

    @Override
    public void onStart() {
        // Only changes made while the activity is started reach the policy.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }


    public final void updateMessagePopupSummary() {
        messagePopup.setSummary(messagePopup.getEntry());

    }

    /**
     * Sets every summary from the current values without writing back to the policy, unlike the
     * update methods.
     */
    public void refreshSummaries() {

        String uriString = getCallTone();
        String toneTitle = getToneTitle(uriString);
        callTone.setSummary(toneTitle);

         uriString = getMessageTone();
        toneTitle = getToneTitle(uriString);

        messageTone.setSummary(toneTitle);

        updateMessageLightSummary();
        messageVibration.setSummary(messageVibration.getEntry());
        messagePopup.setSummary(messagePopup.getEntry());
        callVibration.setSummary(callVibration.getEntry());
    }

    @Override
    public String getToolbarTitle() {
        return getString(R.string.contact_info_custom_notifications_title);
    }

    /**
     * Greys out both the message and call categories when custom notifications are off.
     */
    public final void setCategoriesEnabled(boolean enable) {
        messageCategory.setEnabled(enable);
        callCategory.setEnabled(enable);
    }


    /**
     * An empty URI means silent; a URI that RingtoneManager cannot resolve gives an empty summary.
     */
    public String getToneTitle(String uriString) {
        String result = "";
        if (uriString.equals("")) {
            result = getString(R.string.contact_info_custom_notifications_silent);
        } else {
            Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(uriString));
            if (ringtone != null){
                result = ringtone.getTitle(this);
            }
        }
        return result;
    }
}
