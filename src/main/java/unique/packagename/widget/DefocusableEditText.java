/*
 * Edit text that gives up focus when the back key arrives before the input method handles it, and
 * can send error messages to a separate TextView instead of the built-in error popup.
 */
package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

public class DefocusableEditText extends MainEditText {
    public TextView errorTextView;

    public DefocusableEditText(Context context) {
        super(context);
    }

    public DefocusableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DefocusableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Focus is cleared and the event is still passed on, so the normal back handling, such
            // as closing the keyboard, also takes place.
            super.clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void setError(CharSequence error) {
        // Without an error view, the default error popup is used.
        if (errorTextView != null) {
            errorTextView.setText(error);
        } else {
            super.setError(error);
        }
    }

    public void setErrorTextView(TextView errorTextView) {
        this.errorTextView = errorTextView;
    }
}
