/*
 * Handles the save click in the presence dialog. It updates the on-screen label and icon from the
 * entered text and the checked button, then hands both values to PresenceDialogController to
 * persist. Finally it dismisses the controller's dialog if that dialog is set, showing, and the
 * activity is not finishing.
 */
package app.ui.events;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.profile.ProfileRepository;

public class PresenceSaveClickListener implements View.OnClickListener {

    public final PresenceDialogController controller;
    public final EditText presenceText;
    public final TextView presenceLabel;
    public final RadioGroup presenceGroup;
    public final ImageView presenceIcon;

    public PresenceSaveClickListener(PresenceDialogController controller, EditText presenceText, TextView presenceLabel, RadioGroup presenceGroup, ImageView presenceIcon) {
        this.controller = controller;
        this.presenceText = presenceText;
        this.presenceLabel = presenceLabel;
        this.presenceGroup = presenceGroup;
        this.presenceIcon = presenceIcon;
    }

    @Override
    public void onClick(View v) {
        String newPresenceText = presenceText.getText().toString();
        // The label and icon are updated before saving, so they show the new values even when
        // savePresence finds nothing changed.
        presenceLabel.setText(newPresenceText);
        int newPresence = controller.selectedPresence(presenceGroup);
        presenceIcon.setImageResource(ProfileRepository.getPresenceIcon(newPresence));
        controller.savePresence(newPresence, newPresenceText);
        // Repeats the CustomDialog.canDismiss check and adds a null guard, since the controller's
        // dialog field may be unset.
        if (controller.dialog != null && controller.dialog.isShowing() && !controller.activity.isFinishing()) {
            controller.dialog.dismiss();
        }
    }
}
