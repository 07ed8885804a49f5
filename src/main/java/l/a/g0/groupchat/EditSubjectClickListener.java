/*
 * Opens a dialog for typing a new group subject. Confirming applies the subject to the fragment
 * with setSubject and then reports it to the host through onSubjectChanged.
 */
package l.a.g0.groupchat;

import androidx.appcompat.app.AlertDialog;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.netlive.pbx.R;

/**
 *  Click listener that opens a dialog to change the group chat subject
 */

public class EditSubjectClickListener implements View.OnClickListener {
    public final GroupChatInfoFragment fragment;

    public EditSubjectClickListener(GroupChatInfoFragment fragment) {
        this.fragment =fragment;

    }

    @Override
    public void onClick(View v) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity(), R.style.PasswordDialogTheme);
        builder.setTitle(R.string.gc_dialog_title);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The edit field is looked up on the dialog at click time, because it comes from
                // the custom layout set below.
                EditText subjText = (EditText) ((AlertDialog) dialog).findViewById(R.id.gc_subject_edit);
                String newSubject = subjText.getText().toString();

                // The view is updated before the host is notified; a missing listener only skips
                // the notification.
                fragment.setSubject(newSubject);
                if(fragment.listener != null)
                    fragment.listener.onSubjectChanged(newSubject);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setView(R.layout.subject_groupchat_dialog);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // The buttons and the custom view exist only once the dialog is shown, so disabling OK and
        // finding the field must follow show(). OK stays disabled until text is typed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        ((EditText) dialog.findViewById(R.id.gc_subject_edit)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit: typing one character enables OK, and deleting back to empty
                // disables it again, so an empty subject cannot be confirmed.
                if (TextUtils.isEmpty(s))
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                else
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        });
    }
}
