/*
 * Turns the presence dialog's radio selection and text into stored profile values and pushes the
 * changes to the SIP account controller. selectedPresence maps the checked button to a status
 * code. savePresence writes only the fields that differ from the current profile, commits once,
 * and reconfigures only when something changed. PresenceSaveClickListener reads the dialog field
 * to dismiss the dialog after saving.
 */
package app.ui.events;

import android.app.Activity;
import android.widget.RadioGroup;

import com.netlive.pbx.R;

import app.profile.PreferencesProfile;
import app.profile.PreferencesProfileEditor;
import app.profile.Profile;
import app.profile.ProfileEditor;
import app.profile.ProfileRepository;

import app.sip.manager.SipAccountController;

import unique.packagename.features.profile.UserProfileEntry;
import unique.packagename.sip.SipManager;

public class PresenceDialogController {
    public CustomDialog dialog;
    public Activity activity;

    public PresenceDialogController(Activity activity) {
        this.activity = activity;
    }

    // maps the checked radio button to the stored presence status code
    public final int selectedPresence(RadioGroup group) {
        // Any checked id other than the three listed, including -1 when no button is checked, maps
        // to 3.
        switch(group.getCheckedRadioButtonId()) {
            case R.id.presence_away:
                return 4;
            case R.id.presence_busy:
                return 5;
            case R.id.presence_online:
                return 2;
            default:
                return 3;
        }
    }

    /**
     * Whichever change is found first creates the editor, and both changes share it, so text and
     * status are written in one commit. If neither value differs, nothing is committed and the SIP
     * controller is not touched. Example: the same text with status changing from 2 to 4 leads to
     * configure(true, false).
     */
    public final void savePresence(int newPresence, String newPresenceText) {
        Profile profile = ProfileRepository.getCurrentProfile();
        ProfileEditor editor = null;
        boolean changePresenceStatus = false;
        boolean changePresenceText = false;
        // newPresenceText must not be null, because equals is called on it.
        if(!newPresenceText.equals(((PreferencesProfile)profile).getPresenceText())) {
            changePresenceText = true;
            editor = ((PreferencesProfile)profile).edit();
            ((PreferencesProfileEditor)editor).setPresenceText(newPresenceText);
        }
        if(newPresence != ((PreferencesProfile)profile).getPresenceStatus()) {
            if(editor == null) {
                editor = ((PreferencesProfile)profile).edit();
            }
            ((PreferencesProfileEditor)editor).editor.putInt(UserProfileEntry.PRESENCE_STATUS.name(),newPresence);
            changePresenceStatus = true;
        }
        if(editor != null) {
            ((PreferencesProfileEditor)editor).editor.commit();
            // When accountController is null, the profile is still saved but no reconfiguration
            // happens.
            SipManager mgr = (SipManager) SipManager.getInstance();
            SipAccountController controller = mgr.accountController;
            if(controller != null) {
                controller.configure(changePresenceStatus, changePresenceText);
            }
        }

    }
}
