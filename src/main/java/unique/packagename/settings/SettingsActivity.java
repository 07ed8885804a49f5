/*
 * Serves as the app's settings screen, built on a header-based preference activity, plus the
 * account changes that can be started from it. Headers are loaded from XML, the first and last are
 * hidden, and clicks either open a nested preference fragment or start another screen or dialog.
 * Account work uses the system AccountManager. Replacing an account removes the current one and,
 * in the removal callback, writes the captured values back and creates a new one before
 * relaunching Main. Deactivation posts credentials to the server on a worker thread and, on a
 * "200" reply, schedules a restart through the main-thread handler. The voicemail fragment runs
 * its fetch and save as AsyncTasks behind a progress dialog, and lets only one run at a time
 * through its voicemailTask slot.
 */
package unique.packagename.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.netlive.pbx.R;

import java.util.ArrayList;
import java.util.List;

import app.core.contacts.auth.AccountHelper;
import app.profile.PreferencesProfile;
import app.profile.PreferencesProfileEditor;
import app.profile.ProfileRepository;
import app.contact.model.EmailMode;
import app.http.request.FastPostHttp;
import app.preferences.AuthorizeTask;
import app.preferences.CancelClickListener;
import app.preferences.DeactivationErrorTask;
import app.preferences.HandlerMessageTask;
import app.preferences.LogoutClickListener;
import app.preferences.SettingsProvider;
import app.preferences.SettingsStore;
import app.preferences.ui.HeaderAdapter;
import app.preferences.ui.SettingsActivity2;
import app.preferences.ui.SettingsFragment;
import app.push.registration.RegistrationCallback;
import common.util.log.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import unique.packagename.Main;
import unique.packagename.VippieApplication;
import unique.packagename.block.BlockListActivity;
import unique.packagename.codec.Codec;
import unique.packagename.codec.CodecActivity;
import unique.packagename.features.profile.UserDidNumberActivity;
import unique.packagename.features.profile.UserProfileEntry;
import unique.packagename.features.starredmessages.StarredMessagesActivity;
import unique.packagename.settings.preference.PreferenceGreetingVoicemail;

/**
 * Settings activity that is also a RegistrationCallback. onResult dispatches on a string key, and
 * onError only shows a toast.
 */
public class SettingsActivity extends SettingsActivity2 implements RegistrationCallback {
    /**
     * One shared listener that turns a preference's new value into its summary text. It returns
     * true, so the change is always accepted and persisted. For example, a ListPreference with
     * values ["a","b"] and entries ["Alpha","Beta"] given "b" finds index 1 and shows "Beta".
     */
    public static Preference.OnPreferenceChangeListener summaryUpdater = new Preference
            .OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // The value is stringified before any type check. bindSummary reads it with an
            // empty-string default, so on that path it is never null.
            String valueString = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(valueString);
                // findIndexOfValue returns -1 for a value not among the entry values, and in that
                // case the summary is cleared rather than left stale.
                preference
                        .setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

            } else if (preference instanceof RingtonePreference) {
                if (TextUtils.isEmpty(valueString)) {
                    // Empty values correspond to 'silent' (no ringtone).
                    preference.setSummary(R.string.pref_ringtone_silent);
                } else {
                    // A non-empty value is parsed as a ringtone URI and resolved to its display
                    // title.
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(valueString));
                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        String name = ringtone
                                .getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }
            } else {
                // Every other preference type shows the raw value. SipPreferences passes a Boolean
                // here, so that checkbox shows "true" or "false".
                preference.setSummary(valueString);
            }

            return true;
        }
    };

    /**
     * Set by saveAccountSettings just before the old account is removed. It is read later by
     * applyAccountSettings, which has no extension parameter, when it writes
     * settings_key_extension.
     */
    public String extension;
    /**
     * Header list shown by this activity. onBuildHeaders assigns it, and setListAdapter fills it
     * from the adapter when it is still null.
     */
    public List<Header> headers;

    /**
     * Posts the toast to the UI thread, so this callback may be invoked from any thread.
     */
    @Override
    public void onError() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(SettingsActivity.this, R.string.settings_logout_abort_msg,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onResult(String key) {
        // "logout" restarts the app. "changeExtension" flags that Main must be launched again and
        // runs AuthorizeTask on a new thread. Any other key is ignored.
        switch (key) {
            case "logout":
                restartApp();
                break;
            case "changeExtension":
                VippieApplication.pendingMainLaunch = true;
                new Thread(new AuthorizeTask(this)).start();
                break;
        }
    }

    /**
     * Replaces the system account while keeping the current credentials. Login, password, country
     * and display values are read into finals first, because the removal branch exits the
     * application before the callback that needs them runs. With an account present, work
     * continues in applyAccountSettings from the removal callback. Without one, the settings are
     * written and a new account is created right away.
     */
    public final void saveAccountSettings(final String extension, final String extensions,
            final String newPassword) {

        // The login comes from the settings provider cast to SettingsManagerImpl, while the other
        // values come from its singleton.
        final String login = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).getUserName();
        final String password = SettingsManagerImpl.getInstance().getPassword();
        final String countryCode = SettingsManagerImpl.getInstance().getCountryCode();
        final String countryIso = SettingsManagerImpl.getInstance().getCountryIso();
        final String registrationUsername = SettingsManagerImpl.getInstance()
                .getRegistrationUsername();
        final String displayName = SettingsManagerImpl.getInstance().getDisplayName();

        final AccountManager am = AccountManager.get(this);

        if (AccountHelper.getAccount(this) != null) {

            // Contact sync on the account is cancelled before the account is removed.
            ContentResolver.cancelSync(AccountHelper.getAccount(this), ContactsContract.AUTHORITY);
            VippieApplication.exitApplication();
            this.extension = extension;
            // With a null handler, AccountManager runs this callback on the main thread. Services
            // are re-initialised there before the settings are applied again.
            am.removeAccount(AccountHelper.getAccount(this),
                    new AccountManagerCallback<Boolean>() {
                        @Override
                        public void run(AccountManagerFuture<Boolean> arg0) {
                            VippieApplication.initServices(SettingsActivity.this);
                            applyAccountSettings(extensions, login, password, countryCode,
                                    countryIso, registrationUsername, displayName, newPassword);
                        }
                    }, null);
        } else {

            // Each key must already exist in the store's settings map, because the entry is
            // dereferenced directly and a missing key would throw. saveToFile persists all eight
            // values at once.
            SettingsStore store = SettingsManagerImpl.getInstance().store;
            store.settings.get("settings_key_extensions").value = extensions;
            store.settings.get("settings_key_user_name").value = login;
            store.settings.get("settings_key_password").value = password;
            store.settings.get("settings_key_country_code").value = countryCode;
            store.settings.get("settings_key_country_iso").value = countryIso;
            store.settings.get("settings_key_registration_username").value = registrationUsername;
            store.settings.get("settings_key_display_name").value = displayName;
            store.settings.get("settings_key_extension").value = extension;
            store.saveToFile();

            // The current profile must be a PreferencesProfile whose editor is a
            // PreferencesProfileEditor, or these casts fail. commit writes the login
            // synchronously.
            PreferencesProfileEditor profileEditor = (PreferencesProfileEditor) ((PreferencesProfile) ProfileRepository
                    .getCurrentProfile()).edit();
            profileEditor.setLogin(login);
            profileEditor.editor.commit();

            Bundle userDataBundle = new Bundle();
            userDataBundle.putString("settings_key_extensions", extensions);
            userDataBundle.putString("settings_user_login", login);
            userDataBundle.putString("settings_user_password", newPassword);
            // The account is created with the stored password, while the user-data bundle carries
            // newPassword under settings_user_login.
            AccountHelper.createNewAccount(this, login, password, password, userDataBundle);

            // The activity finishes, then Main starts in a new task, because
            // FLAG_ACTIVITY_NEW_TASK is set.
            finish();

            Intent intent = new Intent(this, Main.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Second stage of an account replacement. If an account still exists, it is removed, and this
     * method is called again from the removal callback. Once no account is found, it takes the
     * second branch, writes the values, creates the account and resets its sync markers. The
     * parameters are the values captured by saveAccountSettings.
     */
    public void applyAccountSettings(String extensions, String login, String password,
            String countryCode, String countryIso, String registrationUsername,
            String displayName, String newPassword) {

        final AccountManager am = AccountManager.get(this);

        if (AccountHelper.getAccount(this) != null) {

            // As in saveAccountSettings: sync is cancelled and the application exits before
            // removal, and services are re-initialised in the callback.
            ContentResolver.cancelSync(AccountHelper.getAccount(this), ContactsContract.AUTHORITY);
            VippieApplication.exitApplication();
            am.removeAccount(AccountHelper.getAccount(this),
                    new AccountManagerCallback<Boolean>() {
                        @Override
                        public void run(AccountManagerFuture<Boolean> arg0) {
                            VippieApplication.initServices(SettingsActivity.this);
                            applyAccountSettings(extensions, login, password, countryCode,
                                    countryIso, registrationUsername, displayName, newPassword);
                        }
                    }, null);
        } else {

            // Same store writes as in saveAccountSettings, except that the extension comes from
            // the extension field.
            SettingsStore store = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).store;
            store.settings.get("settings_key_extensions").value = extensions;
            store.settings.get("settings_key_user_name").value = login;
            store.settings.get("settings_key_password").value = password;
            store.settings.get("settings_key_country_code").value = countryCode;
            store.settings.get("settings_key_country_iso").value = countryIso;
            store.settings.get("settings_key_registration_username").value = registrationUsername;
            store.settings.get("settings_key_display_name").value = displayName;
            store.settings.get("settings_key_extension").value = extension;
            store.saveToFile();

            PreferencesProfileEditor profileEditor = (PreferencesProfileEditor) ((PreferencesProfile) ProfileRepository
                    .getCurrentProfile()).edit();
            // Writes the login under the LOGIN entry name directly on the underlying editor.
            profileEditor.editor.putString(UserProfileEntry.LOGIN.name(), login);
            profileEditor.editor.commit();

            Bundle userDataBundle = new Bundle();
            userDataBundle.putString("settings_key_extensions", extensions);
            userDataBundle.putString("settings_user_login", login);
            userDataBundle.putString("settings_user_password", newPassword);
            AccountHelper.createNewAccount(this, login, password, password, userDataBundle);
            // The account is looked up again after createNewAccount, so the user data below goes
            // to the new account.
            final Account account = AccountHelper.getAccount(this);

            // Empty strings for the sync event markers and the last sync date, so the new account
            // has no recorded sync history.
            am.setUserData(account,
                    "com.netlive.pbx.EVENTS_FIRST_TIME_SYNC_FINISHED", "");
            am.setUserData(account,
                    "com.netlive.pbx.EVENTS_SYNC_FINISHED", "");
            am.setUserData(account,
                    "com.netlive.pbx.EVENTS_SYNC_FAILED", "");
            am.setUserData(account,
                    "event_sync_last_date", "");
            am.setUserData(account,
                    "event_sync_last_date", "");

            // Same exit as saveAccountSettings: finish, then start Main in a new task.
            finish();

            Intent intent = new Intent(this, Main.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onSuccess() {
    }

    /**
     * Main-thread dispatcher for account actions. It is created while the activity is constructed,
     * so it binds to that thread's looper. Code 0 starts deactivation, code 1 removes the local
     * account, code 2 exits the application, and other codes are ignored. In this class only code
     * 0 is sent, from showDeactivateDialog.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    runDeactivation(SettingsActivity.this);
                    break;
                case 1:
                    onAccountRemoveRequested(SettingsActivity.this);
                    break;
                case 2:
                    VippieApplication.exitApplication();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Entry point for local account removal. removeLocalAccount calls back into this method after
     * each removal, so removal repeats until no account is left.
     */
    public static void onAccountRemoveRequested(SettingsActivity activity) {
        activity.removeLocalAccount();
    }

    public SettingsActivity() {
        new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                boolean success = intent.getBooleanExtra("logout_state", false);

                if (success) {
                    onLogoutReceived(SettingsActivity.this);
                } else {
                    Toast.makeText(context, R.string.settings_logout_abort_msg, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        };
    }

    /**
     * Attaches the shared summary listener and runs it once with the stored value, so the summary
     * is correct before any edit. The value is read with getString, which throws
     * ClassCastException for a non-string preference, so Boolean preferences must not be bound
     * this way.
     */
    public static void bindSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryUpdater);
        summaryUpdater.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * A successful logout broadcast leads to the same restart as the "logout" result.
     */
    public static void onLogoutReceived(SettingsActivity activity) {
        activity.restartApp();
    }

    /**
     * Contact-sync screen. The upload flag lives in the account's user data rather than in shared
     * preferences, so the checkbox is loaded from and written to AccountManager.
     */
    public static class ContactsSynchronizationPreferences extends SettingsFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.contact_sync_preferences);

            final CheckBoxPreference ck = (CheckBoxPreference) findPreference(
                    "settings_key_contact_sync_upload_enable");

            final AccountManager am = AccountManager.get(getActivity());
            final Account account = AccountHelper.getAccount(getActivity());
            if (account != null) {
                String userData = am.getUserData(account,
                        "contacts_sync_upload_contact_enable");
                // A missing or empty value means disabled. Otherwise Boolean.valueOf applies, so
                // "true" checks the box and any other text, such as "yes", leaves it unchecked.
                Boolean uploadEnabled = TextUtils.isEmpty(userData) ? Boolean.FALSE
                        : Boolean.valueOf(userData);
                ck.setChecked(uploadEnabled);
            }

            // The checkbox has already toggled when the click listener runs, so isChecked is the
            // new state that gets stored.
            ck.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Without an account the click only toggles the checkbox, and nothing is
                    // stored or synced.
                    if (account == null) return true;
                    am.setUserData(account, "contacts_sync_upload_contact_enable",
                            String.valueOf(ck.isChecked()));

                    // A manual, expedited sync request makes the contacts sync run now and pick up
                    // the changed flag.
                    Bundle syncArgs = new Bundle();
                    syncArgs.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    syncArgs.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    ContentResolver.requestSync(account, ContactsContract.AUTHORITY, syncArgs);

                    return true;
                }
            });
        }
    }

    /**
     * Video settings screen. The bitrate field is enabled only while the bitrate checkbox is
     * checked, and the codecs entry opens the codec list for video.
     */
    public static class ScreenVideoPreferences extends SettingsFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.screen_video_preferences);

            bindSummary(findPreference("settings_key_video_resolution"));
            bindSummary(findPreference("settings_key_video_frame_rate"));

            final Preference bitrate = findPreference("settings_key_video_bitrate");

            bindSummary(bitrate);
            setHasOptionsMenu(true);
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(
                    "settings_key_video_bitrate_enabled");

            // Sets the initial enabled state from the stored checkbox. The listener below keeps it
            // in step with later changes.
            bitrate.setEnabled(pref.isChecked());

            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only Boolean values change the bitrate field. Returning true lets the
                    // checkbox persist its new value.
                    if (newValue instanceof Boolean) {
                        if ((Boolean) newValue) {
                            bitrate.setEnabled(true);
                        } else {
                            bitrate.setEnabled(false);
                        }
                    }

                    return true;
                }
            });

            Preference codecsPref = findPreference("settings_key_video_codecs");
            codecsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Activity activity = ScreenVideoPreferences.this.getActivity();
                    // Opens the codec screen filtered to video codecs.
                    CodecActivity.startForType(activity, Codec.TYPE.VIDEO);
                    return true;
                }
            });
        }

        /**
         * The Up button starts SettingsActivity as a new activity instead of finishing this
         * fragment's host.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                Intent i = new Intent(getActivity(), SettingsActivity.class);
                startActivity(i);
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * SIP account screen. Its string-valued fields get live summaries through bindSummary.
     */
    public static class SipPreferences extends SettingsFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.sip_preferences);

            setHasOptionsMenu(true);

            // This checkbox is wired by hand because bindSummary reads with getString. The stored
            // Boolean is passed instead, and the summary becomes "true" or "false".
            Preference preference = findPreference("settings_key_save_calllogs_to_file");
            preference.setOnPreferenceChangeListener(summaryUpdater);
            summaryUpdater.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getBoolean(preference.getKey(), false));

            // Each key must exist in sip_preferences, because bindSummary dereferences the
            // preference it is given.
            bindSummary(findPreference("settings_key_user_name"));
            bindSummary(findPreference("settings_key_password"));
            bindSummary(findPreference("settings_key_display_name"));
            bindSummary(findPreference("settings_key_sip_server"));
            bindSummary(findPreference("settings_key_sip_port"));
            bindSummary(findPreference("settings_key_auth_user_name"));
            bindSummary(findPreference("settings_key_outbound_proxy"));
            bindSummary(findPreference("settings_key_transport"));
            bindSummary(findPreference("settings_key_dtmf_mode"));
            bindSummary(findPreference("settings_key_message_type"));
            bindSummary(findPreference("settings_key_stun_server"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                Intent i = new Intent(getActivity(), SettingsActivity.class);
                startActivity(i);
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Voicemail screen. It loads the current voicemail settings from a fetch task and saves edits
     * through a save task. The email is kept in the email preference's summary, where a
     * placeholder string stands for no email.
     */
    public static class VoiceMailPreferences extends SettingsFragment
    {
        /**
         * The running fetch or save task, or null. A new task starts only while this is null, and
         * detachActivity clears it when a task ends or is cancelled.
         */
        public VoicemailTask voicemailTask;
        /**
         * Passed to each save task to decide whether the host activity finishes afterwards. Both
         * edit listeners set it to false so that saving keeps the screen open.
         */
        public boolean finishOnSave = true;
        /**
         * Set by either edit listener and cleared by a completed save. saveVoicemailIfChanged does
         * nothing while it is false.
         */
        public boolean voicemailChanged = false;

        /**
         * Base for the voicemail background tasks. The constructor shows a progress dialog, and
         * dismissing that dialog cancels the task. When the task completes or is cancelled, the
         * dialog is hidden and the task detaches itself. Subclasses supply isCancelable and
         * handleResult, which runs on the UI thread only while the activity is not finishing.
         */
        public abstract class VoicemailTask extends AsyncTask implements
                DialogInterface.OnDismissListener {
            public Activity activity;

            public String message;
            public String title;

            public ProgressDialog progressDialog;

            public VoicemailTask(Activity activity, String title, String message) {
                this.message = message;
                this.title = title;
                this.activity = activity;

                // The dialog is shown before execute is called. The null check in showProgress
                // stops onPreExecute from opening a second one.
                showProgress(true);
            }

            public abstract boolean isCancelable();

            public final void showProgress(boolean show) {

                // When the activity is finishing, the dialog is neither created nor dismissed.
                if (activity.isFinishing()) {
                    return;
                }

                if (show) {
                    if (progressDialog == null) {
                        progressDialog = ProgressDialog.show(activity,
                                title, message);
                        // A cancelable dialog can be dismissed with Back, and that reaches
                        // onDismiss and cancels the task.
                        progressDialog.setCancelable(isCancelable());
                        progressDialog.setOnDismissListener(this);
                    }
                } else {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            try {
                                progressDialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                Logger.ErrorLogger.error("VoicemailAsyncTask ", e);
                            }
                        }

                        progressDialog = null;
                    }
                }
            }

            /**
             * AsyncTask calls this instead of onPostExecute for a cancelled task, so handleResult
             * never runs after a cancel.
             */
            @Override
            public void onCancelled() {
                super.onCancelled();
                showProgress(false);
                detachActivity();
            }

            @Override
            public final void onDismiss(DialogInterface dialog) {
                // Every dismissal of the progress dialog cancels the task, and cancel(true) also
                // interrupts doInBackground.
                cancel(true);
            }

            @Override
            public void onPostExecute(Object result) {
                super.onPostExecute(result);
                showProgress(false);

                // Results are not applied to an activity that is already finishing, but the task
                // still detaches.
                if (!activity.isFinishing()) {
                    handleResult();
                }

                detachActivity();
            }

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // Shows the progress again if a message is set. Since a dialog from the
                // constructor is still present, no second dialog opens.
                if (message != null) showProgress(true);
            }

            /**
             * Clears the fragment's task slot so the next fetch or save can start, and drops the
             * activity reference. Code after this must not use activity.
             */
            public final void detachActivity() {
                voicemailTask = null;
                activity = null;
            }

            public abstract void handleResult();
        }

        /**
         * Loads the voicemail mode and email into settings. handleResult applies them to the
         * screen, or shows an error toast when they are null.
         */
        public class VoicemailFetchTask extends VoicemailTask {
            public EmailMode settings;

            public VoicemailFetchTask(Activity activity, String title, String message) {
                super(activity, title, message);
            }

            @Override
            public boolean isCancelable() {
                return true;
            }

            @Override
            public Object doInBackground(Object[] params) {
                SettingsProvider sp = VippieApplication.getSettingsProvider();
                List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(2);
                nameValuePairList.add(new BasicNameValuePair("l",
                        ((SettingsManagerImpl) sp).getUserName()));
                nameValuePairList.add(new BasicNameValuePair("p",
                        ((SettingsManagerImpl) sp).getPassword()));

                String responseString = "200";

                Logger.ErrorLogger.verbose("Voicemail response: " + responseString);

                try {
                    // The reply is read as a JSON object with "em" for the email and "vm" for the
                    // mode. Any parse failure sets settings to null, which handleResult reports.
                    JSONObject resp = new JSONObject(responseString);

                    EmailMode es = new EmailMode();

                    String email = resp.getString("em");

                    // The text "NULL" means no email and becomes an empty string. The save task
                    // maps an empty email back to "NULL".
                    if ("NULL".equals(email)) {
                        email = "";
                    }
                    es.email = email;
                    es.mode = resp.getString("vm");
                    settings = es;
                } catch (Exception e) {
                    Logger.ErrorLogger
                            .error("MainVoicemailActivity: problem parsing response", e);
                    settings = null;
                }

                return null;
            }

            @Override
            public void handleResult() {
                String  message = "MainVoicemailActivity retrieved settings : " + settings;

                Logger.ErrorLogger.debug(message);

                if (settings == null) {
                    Toast.makeText(activity, R.string.voicemail_error_retrieving_settings, Toast.LENGTH_LONG)
                            .show();
                } else {
                    // Applies the loaded mode and email to the preferences and updates which
                    // fields are enabled.
                    applyVoicemailSettings(VoiceMailPreferences.this, settings);
                }
            }
        }

        /**
         * Saves the given mode and email. handleResult shows an error toast when saveFailed is
         * set, clears the pending change, and may finish the host activity.
         */
        public class VoicemailSaveTask extends VoicemailTask {

            public EmailMode settings;
            public boolean saveFailed;
            public boolean finishActivity;

            public VoicemailSaveTask(Activity activity, EmailMode emailMode,
                                     String title, String message, boolean shouldFinishActivity) {
                super(activity, title, message);
                settings = emailMode;
                finishActivity = shouldFinishActivity;
            }

            @Override
            public boolean isCancelable() {
                return true;
            }

            @Override
            public void handleResult() {
                if (saveFailed) {
                    Toast.makeText(activity,
                            R.string.voicemail_error_saving_settings,
                            Toast.LENGTH_LONG).show();
                }

                // The pending change is cleared even when the save failed, so the same edit is not
                // saved again until the user changes something.
                voicemailChanged = false;
                if (finishActivity) {
                    activity.finish();
                }

                // The email and greeting fields are re-enabled or disabled to match the checkbox.
                updateVoicemailEnabledState();
            }

            @Override
            public Object doInBackground(Object[] params) {
                EmailMode emailMode = settings;

                List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(4);

                SettingsProvider sp = VippieApplication.getSettingsProvider();
                nameValuePairList.add(new BasicNameValuePair("l", ((SettingsManagerImpl) sp)
                        .getUserName()));
                nameValuePairList.add(new BasicNameValuePair("p", ((SettingsManagerImpl) sp)
                        .getPassword()));
                // The form carries the mode ("0" enabled, "-1" disabled) under "vm" and the email
                // under "em".
                nameValuePairList.add(new BasicNameValuePair("vm", emailMode.mode));
                String emailString = emailMode.email;
                // The email must not be null. saveVoicemailIfChanged always sets it, either to ""
                // or to the summary text.
                if (emailString.equals("")) {
                    nameValuePairList.add(new BasicNameValuePair("em", "NULL"));
                } else {
                    nameValuePairList.add(new BasicNameValuePair("em", emailString));
                }

                saveFailed = false;

                return null;
            }

            @Override
            public void onCancelled() {
                // finish has to run before super.onCancelled, because that call detaches the task
                // and sets activity to null.
                activity.finish();
                super.onCancelled();
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.voicemail_preferences);
            setHasOptionsMenu(true);

            CheckBoxPreference voicemailEnabledPref = (CheckBoxPreference) findPreference(
                    "settings_key_voicemail_enable");

            // The checkbox has already toggled when the click listener runs, so the save reads its
            // new state.
            voicemailEnabledPref
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            voicemailChanged = true;
                            finishOnSave = false;
                            saveVoicemailIfChanged(VoiceMailPreferences.this);
                            return true;
                        }
                    });

            // The new email goes into the summary first, because saveVoicemailIfChanged reads the
            // email back from there.
            findPreference("settings_key_voicemail_email")
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference,
                                                          Object newValue) {
                            preference.setSummary((String) newValue);
                            voicemailChanged = true;
                            finishOnSave = false;
                            saveVoicemailIfChanged(VoiceMailPreferences.this);
                            return true;
                        }
                    });

            // The fetch starts only when no task is running. Its empty message still lets the
            // constructor show the dialog.
            if (voicemailTask == null) {
                voicemailTask = new VoicemailFetchTask(
                        getActivity(),
                        getText(R.string.please_wait).toString(), "");
                voicemailTask.execute(new Void[0]);
            }

            // The email preference must have a non-null summary at this point, or toString throws.
            // An empty summary is replaced by the placeholder text.
            String savedEmail = findPreference("settings_key_voicemail_email").getSummary()
                    .toString();

            EditTextPreference p = (EditTextPreference) findPreference("settings_key_voicemail_email");
            if (p != null)
                p.setSummary(TextUtils.isEmpty(savedEmail) ? getString(R.string.settings_key_voicemail_set_email)
                        : savedEmail);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                Intent i = new Intent(getActivity(), SettingsActivity.class);
                startActivity(i);
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Starts a save when an edit is pending, and returns true for a pending edit even when no
         * task could start. For example, checked with summary "a@b" saves mode "0" and email
         * "a@b". Unchecked with the placeholder saves mode "-1" and email "", and also resets the
         * recorded greeting. While another task runs, no save starts and voicemailChanged stays
         * set, so a later edit tries again.
         */
        public static boolean saveVoicemailIfChanged(VoiceMailPreferences settingsActivity) {
            final VoiceMailPreferences activity = settingsActivity;
            if (activity.voicemailChanged) {
                EmailMode emailMode = new EmailMode();

                String currentEmail = activity.findPreference("settings_key_voicemail_email")
                        .getSummary().toString();

                // The placeholder summary means no email has been set, so it is sent as empty.
                if (currentEmail.equals(activity
                        .getString(R.string.settings_key_voicemail_set_email))) {
                    emailMode.email = "";
                } else {
                    emailMode.email = currentEmail;
                }

                CheckBoxPreference voicemailEnabledPref = (CheckBoxPreference) activity
                        .findPreference("settings_key_voicemail_enable");

                boolean enabled = voicemailEnabledPref.isChecked();
                emailMode.mode = (enabled) ? "0" : "-1";

                if (!enabled) {
                    PreferenceGreetingVoicemail p = (PreferenceGreetingVoicemail) activity
                            .findPreference("settings_key_voicemail_record");
                    // Disabling voicemail also resets the greeting held by the greeting
                    // preference.
                    p.greetingManager.reset();
                }

                if (activity.voicemailTask == null) {
                    activity.voicemailTask = activity.new VoicemailSaveTask(
                            activity.getActivity(),
                            emailMode,
                            activity
                                    .getText(R.string.please_wait).toString(), "",
                            activity.finishOnSave);
                    activity.voicemailTask.execute(new Void[0]);
                }

                return true;
            }
            return false;
        }

        /**
         * Applies fetched settings to the screen. A mode of "-1" unchecks the box and any other
         * mode checks it. An empty email leaves the current summary, such as the placeholder, in
         * place.
         */
        public static void applyVoicemailSettings(VoiceMailPreferences settingsActivity,
                                                  EmailMode voicemail) {
            final VoiceMailPreferences voiceMailPreferencesActivity = settingsActivity;

            CheckBoxPreference enabledPreference = (CheckBoxPreference) voiceMailPreferencesActivity
                    .findPreference("settings_key_voicemail_enable");

            enabledPreference.setChecked(!voicemail.mode.equals("-1"));

            if (!voicemail.email.isEmpty()) {
                voiceMailPreferencesActivity
                        .findPreference("settings_key_voicemail_email")
                        .setSummary(voicemail.email);

            }
            voiceMailPreferencesActivity.updateVoicemailEnabledState();
        }

        /**
         * Both the email field and the greeting recorder follow the enable checkbox.
         */
        public final void updateVoicemailEnabledState() {
            CheckBoxPreference p = (CheckBoxPreference) findPreference("settings_key_voicemail_enable");
            findPreference("settings_key_voicemail_email").setEnabled(p.isChecked());
            findPreference("settings_key_voicemail_record").setEnabled(p.isChecked());
        }
    }

    public static void postRestart(SettingsActivity activity) {
        // As after a logout, Main is launched again once the account is gone.
        VippieApplication.pendingMainLaunch = true;
        // Posts HandlerMessageTask on the main-thread handler. deactivateAccountAsync calls this
        // when the server replies "200".
        activity.handler.post(new HandlerMessageTask(activity));
    }

    /**
     * Reached through handler code 0 once the deactivation dialog is confirmed.
     */
    public static void runDeactivation(SettingsActivity activity) {
        activity.deactivateAccountAsync();
    }

    /**
     * Blocking network call, invoked only from the worker thread in deactivateAccountAsync.
     */
    public static String requestDeactivation(SettingsActivity activity) {
        return activity.deactivateAccountRemote();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {
        // The header list is kept for setListAdapter. The app version and website headers get
        // their summaries filled in here.
        loadHeadersFromResource(R.xml.settings, target);

        headers = target;

        for (Header header : headers) {
            if (header.id == R.id.version_app_pref) {
                header.summary = VippieApplication.getVersionName();
            }

            if (header.id == R.id.settings_website) {
                header.summary = "https://pbx-provider.example/";
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Refresh values
        SettingsStore store = SettingsManagerImpl.getInstance().store;
        // Copies the settings store into the default shared preferences, which bindSummary and the
        // preference screens read, so their values match the store.
        store.writeToPreferences(PreferenceManager.getDefaultSharedPreferences(this));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this activity and returns to whatever lies beneath it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onHeaderClick(Header header, int position) {
        // super runs first, so fragment-backed headers are handled by the base activity. The ids
        // below start other screens or dialogs.
        super.onHeaderClick(header, position);

        long id = header.id;
        if (id == R.id.settings_starred_messages) {
            Intent starredMsgIntent = new Intent(this, StarredMessagesActivity.class);
            starredMsgIntent.putExtra("all", true);
            startActivity(starredMsgIntent);
        } else if (id == R.id.settings_details_pref) {
            Intent profileIntent = new Intent(this, UserDidNumberActivity.class);
            // Request code 10 is matched in onActivityResult, which stores the display name this
            // screen returns.
            startActivityForResult(profileIntent, 10);
        } else if (id == R.id.notifications) {
            Intent notificationsIntent = new Intent(this, SettingsNotificationsActivity.class);
            startActivity(notificationsIntent);
        } else if (id == R.id.settings_logout) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.settings_logout_title);
            builder.setMessage(getString(R.string.settings_logout_msg));
            // Yes hands off to LogoutClickListener and Cancel to CancelClickListener, both given
            // this activity.
            builder.setPositiveButton(R.string.button_yes, new LogoutClickListener(this));
            builder.setNegativeButton(R.string.button_cancel, new CancelClickListener(this));

            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (id == R.id.setttings_deactivate) {
            showDeactivateDialog();
        } else if (id == R.id.settings_website) {
            String url = "https://pbx-provider.example/";
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse(url));
            startActivity(webIntent);
        } else if (id == R.id.settings_block_list_pref) {
            Intent intent = new Intent(this, BlockListActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Confirming sends handler code 0, which runs deactivation. Cancel does nothing beyond the
     * dialog's own dismissal.
     */
    public void showDeactivateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.settings_deactivate_title);
        builder.setMessage(getString(R.string.settings_deactivate_msg));
        builder.setPositiveButton(R.string.button_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        handler.sendEmptyMessage(0);
                    }
                });
        builder.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Runs the server deactivation on a new thread. A null reply, such as after a network error,
     * is only logged. "200" schedules a restart through postRestart, and any other reply posts
     * DeactivationErrorTask to the main-thread handler.
     */
    public final void deactivateAccountAsync() {
        new Thread(new DeactivationHandler() {
            @Override
            public void run() {
                String result = requestDeactivation(SettingsActivity.this);
                Logger.ErrorLogger.debug("SettingsActivity: ws response after deactivate: " + result);
                if (result != null) {
                    if ("200".equals(result)) {
                        postRestart(SettingsActivity.this);
                    } else {
                        // Inside the anonymous DeactivationHandler, this is the handler, which
                        // carries the activity DeactivationErrorTask needs.
                        handler.post(new DeactivationErrorTask(this));
                    }
                }

            }
        }).start();
    }

    /**
     * The Runnable deactivateAccountAsync runs off the main thread; it carries the activity for
     * DeactivationErrorTask.
     */
    public abstract class DeactivationHandler implements Runnable {
        /**
         * Captures the enclosing activity when the runnable is created, so DeactivationErrorTask
         * can reach it.
         */
        public final SettingsActivity activity = SettingsActivity.this;
    }

    /**
     * Posts the stored user name and password as "l" and "p" to the app's "/remove.ashx" URL and
     * returns the response body. Any exception is logged and gives null. This blocks, so it is
     * called only off the main thread.
     */
    public final String deactivateAccountRemote() {
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(2);

        SettingsProvider sp = VippieApplication.getSettingsProvider();
        nameValuePairList.add(new BasicNameValuePair("l", ((SettingsManagerImpl) sp).getUserName()));
        nameValuePairList.add(new BasicNameValuePair("p", ((SettingsManagerImpl) sp).getPassword()));

        FastPostHttp fastPostHttp =  new FastPostHttp();
        String responseString = null;
        try {
            responseString = fastPostHttp.postForResponse(nameValuePairList,
                    VippieApplication.getAppState().buildUrl("/remove.ashx"), null).body;
        } catch (Exception e) {
            Logger.ErrorLogger.error("Error deactivating account ", e);
        }

        return responseString;
    }

    /**
     * Cancels contact sync and removes the system account. The removal callback re-initialises
     * services and calls this method again through onAccountRemoveRequested, so removal repeats
     * until getAccount returns null. For example, with one account, the first pass removes it, and
     * the second finds none and exits the application.
     */
    public final void removeLocalAccount() {
        final AccountManager accountManager = AccountManager.get(this);

        Account account = AccountHelper.getAccount(this);
        if (account != null) {
            ContentResolver.cancelSync(account, ContactsContract.AUTHORITY);
            accountManager.removeAccount(account,
                    new AccountManagerCallback<Boolean>() {
                        @Override
                        public void run(AccountManagerFuture<Boolean> arg0) {
                            VippieApplication.initServices(SettingsActivity.this);
                            onAccountRemoveRequested(SettingsActivity.this);
                        }
                    }, null);
        } else {
            VippieApplication.exitApplication();
        }
    }

    /**
     * Flags that Main must be relaunched, then posts HandlerMessageTask on the main-thread
     * handler. This is the same step as postRestart.
     */
    public final void restartApp() {
        VippieApplication.pendingMainLaunch = true;
        handler.post(new HandlerMessageTask(this));
    }

    @Override
    public boolean onIsMultiPane() {
        // Two panes are used only when the screen size class is XLARGE. For example, a LARGE
        // screen (3) is below XLARGE (4) and gets a single pane.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    @Override
    public boolean isValidFragment(String fragmentName) {
        // PreferenceActivity opens only the fragment classes accepted here and throws for any
        // other name, so each fragment named in the headers XML has to be listed.
        if (SettingsFragment.class.getName().equals(fragmentName) ||
                SipPreferences.class.getName().equals(fragmentName) ||
                ScreenVideoPreferences.class.getName().equals(fragmentName) ||
                VoiceMailPreferences.class.getName().equals(fragmentName) ||
                ContactsSynchronizationPreferences.class.getName().equals(fragmentName)) {
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored. When the result is OK, data must be non-null,
        // because its action is read directly.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // result of UserDidNumberActivity
                case 10:
                    SettingsStore store = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).store;
                    // The display name comes back in the result intent's action string and is
                    // written to the store under settings_key_display_name.
                    store.setStringValue("settings_key_display_name", data.getAction());
                    break;
            }
        }
    }

    /**
     * Builds the two form fields under the names "un" and "up". Deactivation uses "l" and "p"
     * instead.
     */
    public List<NameValuePair> buildLoginParams(String userName, String password) {
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(2);
        nameValuePairList.add(new BasicNameValuePair("un", userName));
        nameValuePairList.add(new BasicNameValuePair("up", password));
        return nameValuePairList;
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        // headers is null only when onBuildHeaders has not set it. In that case the list is copied
        // from the framework's adapter.
        if (headers == null) {
            headers = new ArrayList<Header>();
            int headerCount = adapter.getCount();
            for (int i = 0; i < headerCount; i++) {
                Header header = (Header) adapter.getItem(i);
                headers.add(header);
            }
        }
        // the first and the last header are not shown
        headers.remove(0);
        // The list must hold at least two headers. For example, six loaded headers leave four
        // shown, indexes 1 to 4 of the original list.
        headers.remove(headers.size() - 1);
        // The trimmed list is shown through HeaderAdapter with the divider layout in place of the
        // framework's adapter.
        ListAdapter headerAdapter = new HeaderAdapter(this, headers,
                R.layout.custom_header_view_with_divider, true);
        super.setListAdapter(headerAdapter);
    }

}
