/*
 * Builds the set-password or change-password dialog: it inflates the layout and exposes its fields
 * and layouts as public members. It then wires one click listener and three text watchers, which
 * read those members back through the dialog reference. The changePass flag picks
 * ChangePasswordClickListener, which sends old and new password to listener.changePassword, or
 * SetPasswordClickListener, which sends the new password to listener.changeNumber. Both listeners
 * use getPasswordHint and passwordsMatch for their shared rules.
 */
package app.profile.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.netlive.pbx.R;

import app.contacts.StringUtil;
import app.profile.DidOfferProvider;
import app.ui.events.CustomDialog;

/**
 * A dialogs to collect the user's password and a second confirmation.
 */

public class PasswordDialog extends CustomDialog
{
    public Activity activity;

    public DidOfferProvider listener;

    public TextInputLayout passwordLayout;
    public EditText passwordField;

    public TextInputLayout confirmLayout;
    public EditText confirmField;

    public TextInputLayout oldPasswordLayout;
    public EditText oldPasswordField;

    /**
     * Cached hint text, filled on first use by getPasswordHint.
     */
    public String passwordHint;

    // ============================================================================

    public PasswordDialog(final Activity activity, boolean changePass, DidOfferProvider listener)
    {
        super(activity);

        this.activity = activity;
        this.listener = listener;

        // Fields are looked up only after inflateContent has returned the content view. okButton
        // comes from CustomDialog and is already available to receive the click listener below.
        final View contentView = inflateContent(R.layout.password_dialog);

        passwordLayout = (TextInputLayout) contentView.findViewById(R.id.tilPassword);
        passwordField = (EditText) contentView.findViewById(R.id.password);

        confirmLayout = (TextInputLayout) contentView.findViewById(R.id.tilConfirmPassword);
        confirmField = (EditText) contentView.findViewById(R.id.confirm_password);

        oldPasswordLayout = (TextInputLayout) contentView.findViewById(R.id.tilOldPassword);
        oldPasswordField = (EditText) contentView.findViewById(R.id.old_password);

        if(changePass){

            oldPasswordLayout.setVisibility(View.VISIBLE);
            okButton.setOnClickListener(new ChangePasswordClickListener(PasswordDialog.this));
            setTitle(R.string.change_password);

        }else{

            okButton.setOnClickListener(new SetPasswordClickListener(PasswordDialog.this));
            setTitle(R.string.set_password);
        }

        setActionsVisible(true);
        // The watchers are added in both modes, including the old-password watcher.
        passwordLayout.getEditText().addTextChangedListener(new PasswordMinLengthWatcher(PasswordDialog.this));
        confirmLayout.getEditText().addTextChangedListener(new ConfirmPasswordWatcher(PasswordDialog.this));
        oldPasswordLayout.getEditText().addTextChangedListener(new OldPasswordWatcher(PasswordDialog.this));

    }

    // ============================================================================

    public static String getPasswordHint(PasswordDialog dialog)
    {
        // On the first call the requirement string is formatted with 6 and stored, so later calls
        // return the same text without calling getString again.
        if (StringUtil.isEmptyString(dialog.passwordHint)) {
            dialog.passwordHint = String.format(dialog.activity.getString(R.string.dialog_hint_pass_requirement2), 6);
        }
        return dialog.passwordHint;
    }

    // ============================================================================

    public final boolean passwordsMatch(final String password, final String confirm)
    {
        // An empty password never matches, even against an empty confirmation: "" and "" give
        // false, while "secret1" and "secret1" give true.
        return !StringUtil.isEmptyString(password) && password.equals(confirm);
    }

}
