/*
 * Shows the signed-in user's profile and sends edits to dialogs. onCreate binds the views and
 * fills them at once from the locally held profile through refreshProfile. It then asks
 * ProfileRepository for a fresh profile and, on success, renders it again on the UI thread, while
 * DidOfferProvider fills the password row. An avatar URI passed through createIntent goes once to
 * the crop screen, and the cropped file comes back in onActivityResult. The static helpers take
 * the activity as an explicit parameter.
 */
package unique.packagename.features.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.image.crop.CropImageActivity2;
import com.netlive.pbx.R;

import java.io.File;

import app.avatar.PhotoChooserDialog;
import app.profile.DidOfferProvider;
import app.profile.OpenDetailsClickListener;
import app.profile.PasswordUiUpdater;
import app.profile.PreferencesProfile;
import app.profile.PreferencesProfileEditor;
import app.profile.Profile;
import app.profile.ProfileEditClickListener;
import app.profile.ProfileRefreshRunnable;
import app.profile.ProfileRepository;
import app.profile.ProfileResultCallback;
import app.profile.ProfileSecondaryClickListener;
import app.profile.dialogs.PasswordDialog;
import app.profile.dialogs.SetEmailDialog;
import app.profile.dialogs.SetVippieIdDialog;
import app.ui.BaseActivity;
import app.ui.events.CustomDialog;
import app.ui.events.PresenceDialogController;
import app.ui.events.PresenceSaveClickListener;

import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * The own profile: avatar, name, username, e-mail, password and a link to the personal details.
 * Started from the drawer ("My profile"), the "profile" link, and the attachment viewer's "set as
 * my avatar" (createIntent), whose image goes through the square crop and is uploaded.
 */
public class MyProfileActivity extends BaseActivity implements PhotoChooserDialog.AvatarChangeListener {

    /**
     * Read once in onCreate; a missing or empty value skips the crop.
     */
    public static final String EXTRA_AVATAR_URI = "avatar_uri";
    /**
     * Any result for this request, even a cancel, makes onActivityResult redraw the profile
     * fields.
     */
    public static final int REQUEST_DETAILS = 6;
    /**
     * Only an OK result that carries a data URI is used for this request; a cancelled crop changes
     * nothing.
     */
    public static final int REQUEST_CROP_AVATAR = 12;

    /**
     * These views are bound in onCreate, and refreshProfile writes into them, so refreshProfile
     * must not run before those findViewById calls.
     */
    public ImageView avatarView;
    public TextView nameView;
    public TextView usernameView;
    public TextView emailView;
    public TextView phoneView;
    /**
     * Filled by DidOfferProvider.loadDidNumbers: masked when a password is set, else a hint; its
     * click opens the PasswordDialog in the matching mode.
     */
    public TextView passwordField;
    /**
     * It is not cancelable, so the user cannot close it with back; it is shown only through
     * showProgressDialog and dismissed in onDestroy if still up.
     */
    public ProgressDialog progressDialog;

    /**
     * A null avatarUri still puts the extra, and onCreate treats it like no extra.
     */
    public static Intent createIntent(Context context, String avatarUri) {
        Intent intent = new Intent(context, MyProfileActivity.class);
        intent.putExtra(EXTRA_AVATAR_URI, avatarUri);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_profile_activity);

        avatarView = (ImageView) findViewById(R.id.my_profile_avatar);
        nameView = (TextView) findViewById(R.id.my_profile_name);
        usernameView = (TextView) findViewById(R.id.my_profile_username);
        emailView = (TextView) findViewById(R.id.my_profile_email);
        phoneView = (TextView) findViewById(R.id.my_profile_phone);
        passwordField = (TextView) findViewById(R.id.my_profile_password);

        // The dialog is built here but not shown; callers show it through showProgressDialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.profile_progress_title);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoChooserDialog.newInstance(true).show(getSupportFragmentManager(), "photo_chooser");
            }
        });
        findViewById(R.id.my_profile_details).setOnClickListener(new OpenDetailsClickListener(this));
        findViewById(R.id.my_profile_username_row).setOnClickListener(new ProfileEditClickListener(this));
        findViewById(R.id.my_profile_email_row).setOnClickListener(new ProfileSecondaryClickListener(this));

        // Fills the fields from the local profile first, so the screen has content while the
        // repository load runs.
        refreshProfile(this);
        // The success callback posts its redraw through runOnUiThread because view updates must
        // run on the main thread. A failure does nothing, and the values drawn just above stay.
        ProfileRepository.loadProfile(this, new ProfileRepository.ProfileCallback() {
            @Override
            public void onSuccess(Profile profile) {
                runOnUiThread(new ProfileRefreshRunnable(new ProfileResultCallback(MyProfileActivity.this)));
            }

            @Override
            public void onFailure() {
            }
        }, true);
        // Fills passwordField, which is left unset until this load completes.
        new DidOfferProvider(new PasswordUiUpdater(this)).loadDidNumbers();

        String avatarUri = getIntent().getStringExtra(EXTRA_AVATAR_URI);
        // A non-null savedInstanceState means the activity was recreated, for example after
        // rotation, with the same intent; without this check the crop would start again.
        if (savedInstanceState == null && !TextUtils.isEmpty(avatarUri)) {
            cropAvatar(avatarUri);
        }
    }

    /**
     * The same 400x400 crop as the photo chooser's; the result becomes the own avatar.
     */
    public final void cropAvatar(String sourceUri) {
        // A fixed 400x400 output with a 1:1 aspect ratio. The destination is one constant file in
        // the hidden avatars folder, so each crop overwrites the last one.
        Intent intent = new Intent(this, CropImageActivity2.class);
        intent.putExtra("sourceImageUri", sourceUri);
        intent.putExtra("outputX", 400);
        intent.putExtra("outputY", 400);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        File file = new File(StorageUtils.getHiddenFilePath("avatars/") + "VippieCropTemp.jpg");
        intent.putExtra("destinationImageUri", Uri.fromFile(file).toString());
        startActivityForResult(intent, REQUEST_CROP_AVATAR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // There is no resultCode check here, so the fields are reloaded after any return from the
        // details screen.
        if (requestCode == REQUEST_DETAILS) {
            refreshProfile(this);
        } else if (requestCode == REQUEST_CROP_AVATAR && resultCode == RESULT_OK && data != null
                && data.getData() != null) {
            // The crop screen answers with the file URI of the written image; its path is handed
            // to the chooser's avatar callback for this activity.
            new PhotoChooserDialog.ActivityAvatarCallback(this).setAvatarPath(data.getData().getPath());
        }
    }

    @Override
    public void onAvatarChanged() {
        // The change may be reported from any thread, so the image reload is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshAvatar();
            }
        });
    }

    public final void refreshAvatar() {
        String avatarUri = AvatarManager.getInstance().getAvatarUri();
        // The cached copy is dropped first, so that a new image stored under an unchanged URI is
        // not served from the cache.
        AppImageLoader.getInstance().deleteCachedPhoto(avatarUri);
        AppImageLoader.getInstance().displayPhoto(avatarUri, avatarView, getString(R.string.message_me), 0);
    }

    public static void refreshProfile(MyProfileActivity activity) {
        // The cast requires the current profile to be a PreferencesProfile; any other
        // implementation throws ClassCastException here.
        PreferencesProfile profile = (PreferencesProfile) ProfileRepository.getCurrentProfile();
        // Example: first "Ann" and last "NULL" give "Ann " and then "Ann" after trim. Both unset
        // give " ", which trims to "".
        String name = (nullAsEmpty(profile.getFirstName()) + " " + nullAsEmpty(profile.getLastName())).trim();
        activity.nameView.setText(name);
        activity.usernameView.setText(nullAsEmpty(profile.prefs.getString(UserProfileEntry.USERNAME)));
        activity.emailView.setText(nullAsEmpty(profile.getEmail()));
        activity.phoneView.setText(nullAsEmpty(profile.getPhone()));
        activity.refreshAvatar();
    }

    /**
     * The server writes "NULL" for an unset value.
     */
    public static String nullAsEmpty(String value) {
        // The match is exact and case-sensitive: "null" or "Null" is shown as it is.
        return value == null || "NULL".equals(value) ? "" : value;
    }

    public static void showMessage(MyProfileActivity activity, String message) {
        // A finishing activity gets no toast.
        if (!activity.isFinishing()) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    public void showProgressDialog() {
        // Showing the dialog on a finishing activity would open a window that is already being
        // torn down.
        if (!isFinishing()) {
            progressDialog.show();
        }
    }

    /**
     * Opens the PasswordDialog: "change" (old password asked) when a password is set, else "set".
     */
    public View.OnClickListener createPasswordClickListener(final boolean passwordSet) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets its own DidOfferProvider tied to this activity's
                // PasswordUiUpdater, separate from the one started in onCreate.
                new PasswordDialog(MyProfileActivity.this, passwordSet,
                        new DidOfferProvider(new PasswordUiUpdater(MyProfileActivity.this))).show();
            }
        };
    }

    /**
     * Username row: the SetVippieIdDialog; a valid username is kept in the profile.
     */
    public static void onEditClicked(final MyProfileActivity activity) {
        final SetVippieIdDialog dialog = new SetVippieIdDialog(activity);
        // The click handler below only trims the text and makes no checks of its own, so it
        // depends on the button being enabled only for acceptable input.
        dialog.okButton.setEnabled(false);
        dialog.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = dialog.valueField.getText().toString().trim();
                PreferencesProfileEditor editor = (PreferencesProfileEditor) ProfileRepository.getCurrentProfile().edit();
                // commit writes synchronously, so the refreshProfile call right after reads the
                // new username.
                editor.editor.putString(UserProfileEntry.USERNAME.name(), username);
                editor.editor.commit();
                refreshProfile(activity);
                // The dialog is closed only when CustomDialog allows it; otherwise it stays open
                // after the save.
                if (CustomDialog.canDismiss(dialog)) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * E-mail row: the SetEmailDialog; a valid address is stored and the profile uploaded.
     */
    public static void onSecondaryClicked(final MyProfileActivity activity) {
        final SetEmailDialog dialog = new SetEmailDialog(activity, activity.emailView);
        dialog.okButton.setEnabled(false);
        dialog.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = dialog.valueField.getText().toString().trim();
                PreferencesProfileEditor editor = (PreferencesProfileEditor) ProfileRepository.getCurrentProfile().edit();
                // The address is stored and uploaded, and the row is set straight from the typed
                // text instead of calling refreshProfile.
                editor.setEmail(email);
                editor.uploadProfile(activity);
                activity.emailView.setText(email);
                if (CustomDialog.canDismiss(dialog)) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * The presence chooser (drawer status line): Online / Away / Busy / Offline and a status
     * text; saving updates the label and icon and stores and publishes the presence.
     */
    public static void showPresenceDialog(TextView statusView, ImageView statusIcon, Activity activity) {
        PresenceDialogController controller = new PresenceDialogController(activity);
        CustomDialog dialog = new CustomDialog(activity);
        dialog.setDialogTitle(R.string.profile_my_status);
        View content = dialog.inflateContent(R.layout.presence_dialog);
        EditText presenceText = (EditText) content.findViewById(R.id.presence_text);
        RadioGroup presenceGroup = (RadioGroup) content.findViewById(R.id.presence_group);

        PreferencesProfile profile = (PreferencesProfile) ProfileRepository.getCurrentProfile();
        presenceText.setText(profile.getPresenceText());
        // Status codes 2, 4 and 5 pick Online, Away and Busy; any other value, including 0,
        // selects Offline.
        switch (profile.getPresenceStatus()) {
            case 2:
                presenceGroup.check(R.id.presence_online);
                break;
            case 4:
                presenceGroup.check(R.id.presence_away);
                break;
            case 5:
                presenceGroup.check(R.id.presence_busy);
                break;
            default:
                presenceGroup.check(R.id.presence_offline);
                break;
        }

        // The controller is given the dialog before the save listener that uses it is attached.
        controller.dialog = dialog;
        dialog.okButton.setOnClickListener(new PresenceSaveClickListener(controller, presenceText, statusView,
                presenceGroup, statusIcon));
        dialog.setActionsVisible(true);
        dialog.show();
    }

    @Override
    public void onDestroy() {
        // Dismissing a dialog that is still showing before the activity is destroyed avoids
        // leaking its window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.more_my_profile);
    }
}
