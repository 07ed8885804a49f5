/*
 * Re-validates an EditText's text on every change and, when the result flips, recolors the text
 * and calls onValid or onInvalid. Subclasses supply the field, the check and the valid color.
 */
package app.util3;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.netlive.pbx.R;

/**
 * Validating text watcher allows EditText to display error status.
 */
public abstract class ValidatingTextWatcher implements TextWatcher {

    public boolean valid;
    public String errorMessage = "Something is wrong :)";
    public Context context;

    public ValidatingTextWatcher(final Context context) {
        this.context = context;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // A missing EditText counts as invalid, which keeps the valid branch from dereferencing
        // null.
        final boolean isValid = isValid(s.toString()) && getEditText() != null;
        // For text of 0 or 1 characters the callbacks always fire, even without a state change.
        // For example, typing "a" then "ab", both valid, recolors once at "a" and skips at "ab".
        if (s.length() > 1 && isValid == valid) {
            return; // no need to update anything
        }
        if (isValid) {
            getEditText().setTextColor(getValidColor());
            onValid();
            valid = true;
        } else {
            final EditText editText = getEditText();
            if (editText != null) {
                editText.setTextColor(context.getResources().getColor(R.color.text_watcher_default_invalid));
            }
            onInvalid();
            valid = false;
        }
    }

    public abstract void onValid();

    public abstract void onInvalid();

    @Override
    public void afterTextChanged(Editable s) {
    }

    public abstract EditText getEditText();

    public abstract boolean isValid(String value);

    public abstract int getValidColor();
}
