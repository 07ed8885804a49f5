/*
 * Builds a dialog for editing an email address, prefilled from the text of a TextView the caller
 * passes in. EmailFieldValidator enables the OK button only for text that passes its email check.
 * The dialog keeps the activity and views as public fields so the validator can reach them.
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

//@formatter: off

public class SetEmailDialog extends CustomDialog
{
  public              EditText        valueField;
  public              TextInputLayout valueLayout;

  public              Activity activity;
  public              TextView titleView2;

  // ============================================================================

  public SetEmailDialog(final Activity activity, TextView titleView)
  {
    super(activity);

    this.activity = activity;
    this.titleView2 = titleView;

    setTitle(R.string.my_profile_set_email_address);

    final View contentView = inflateContent(R.layout.set_email_dialog);

    this.valueField    = (EditText)        contentView.findViewById(R.id.value_et);
    this.valueLayout   = (TextInputLayout) contentView.findViewById(R.id.value_til);
    final ProgressBar progressBar = (ProgressBar)  contentView.findViewById(R.id.set_vippie_id_progress_bar);
    final TextView messageTxt  = (TextView)    contentView.findViewById(R.id.dialog_subtitle);


    // The text is set before the validator is attached, so the prefill itself triggers no
    // validation callback.
    valueField.setText(titleView2.getText().toString());
    valueField.addTextChangedListener(new EmailFieldValidator(this, this.activity));

    setActionsVisible(true);
  }


}
