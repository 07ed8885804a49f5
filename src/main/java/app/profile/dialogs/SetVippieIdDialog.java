/*
 * Builds a dialog for choosing a username, with title, subtitle and hint all formatted with the
 * app name string. UsernameFieldValidator is attached so the OK button tracks whether the input is
 * acceptable. Each call to toggleProgress swaps the OK button and a progress bar.
 */
package app.profile.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.netlive.pbx.R;

import app.ui.events.CustomDialog;

public class SetVippieIdDialog extends CustomDialog {


    public TextInputLayout valueLayout;
    public EditText valueField;
    public TextView subtitleView;

    public Activity activity;

    public ProgressBar progressBar;

    public SetVippieIdDialog(Activity activity) {
        super(activity);

        this.activity = activity;

        setTitle(activity.getString(R.string.set_vippie_id_dialog_title, activity.getText(org.webrtc.R.string.app_name)));

        final View contentView = inflateContent(R.layout.set_vippie_id_dialog);

        this.valueField = (EditText) contentView.findViewById(R.id.value_et);
        this.valueLayout = (TextInputLayout) contentView.findViewById(R.id.value_til);
        progressBar = (ProgressBar) contentView.findViewById(R.id.set_vippie_id_progress_bar);
        subtitleView = (TextView) contentView.findViewById(R.id.dialog_subtitle);

        subtitleView.setText(String.format(activity.getString(R.string.profile_username_alert),activity.getString(org.webrtc.R.string.app_name)));

        valueLayout.setHint(activity.getString(R.string.set_vippie_id_dialog_hint, activity.getText(org.webrtc.R.string.app_name)));

        valueField.addTextChangedListener(new UsernameFieldValidator(this, this.activity));

        setActionsVisible(true);
    }

    public void toggleProgress(){

        // The state is read from the OK button alone. If the button is visible it is hidden and
        // the progress bar shown; otherwise the reverse, so a second call restores the button.
        boolean isProgressVisible = okButton.getVisibility() == View.VISIBLE;

        okButton.setVisibility(isProgressVisible?View.GONE: View.VISIBLE);
        progressBar.setVisibility(isProgressVisible?View.VISIBLE:View.GONE);

    }


}
