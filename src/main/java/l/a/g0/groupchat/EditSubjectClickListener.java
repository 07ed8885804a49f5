package l.a.g0.groupchat;

import a.b.k.l_2;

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

    /**
     * Opens a dialog for a new subject. OK stays disabled while the field is empty.
     */
    @Override
    public void onClick(View v) {
        final l_2.a_2 builder = new l_2.a_2(fragment.getActivity(), R.style.PasswordDialogTheme);
        builder.a(R.string.gc_dialog_title);
        builder.b(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the field from the dialog's own layout. The fragment layout uses the same
                // id for its subject view.
                EditText subjText = (EditText) ((l_2) dialog).findViewById(R.id.gc_subject_edit);
                String newSubject = subjText.getText().toString();

                // The subject is applied locally before the listener is told. A missing listener
                // means only the local view changes.
                fragment.setSubject(newSubject);
                if(fragment.listener != null)
                    fragment.listener.onSubjectChanged(newSubject);
            }
        });
        builder.a(R.string.button_cancel, null);
        builder.a_5.z = null;
        builder.a_5.y = R.layout.subject_groupchat_dialog;
        builder.a_5.E = false;
        final l_2 dialog = builder.a();
        dialog.show();
        // OK starts disabled so an empty subject can't be confirmed.
        dialog.a(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        ((EditText) dialog.findViewById(R.id.gc_subject_edit)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // TextUtils.isEmpty checks only length, so whitespace alone still enables OK.
                if (TextUtils.isEmpty(s))
                    dialog.a(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                else
                    dialog.a(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        });
    }
}
