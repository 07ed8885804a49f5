/*
 * EditText that sees keys before the input method does: the back key calls notifyKeyboardHidden
 * and returns false so it is not consumed, and every other key goes through dispatchKeyEvent.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ControlledEditText extends EditText {

	public interface KeyboardListener{
		}
	public KeyboardListener mListener;

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	private void notifyKeyboardHidden() {
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
	    // The back key is reported as hiding the keyboard and
	    // is not consumed here.
	    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
	            notifyKeyboardHidden();
	            return false;
	    }
	    // Other keys go to dispatchKeyEvent rather than super.onKeyPreIme, so the view's normal
	    // key dispatch runs at this pre-IME stage and its result decides whether the key is
	    // consumed.
	    return super.dispatchKeyEvent(event);
	}

	public void setListener(KeyboardListener keyboardListener) {
	}

	public ControlledEditText(Context context) {
		super(context);
		}

	public ControlledEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ControlledEditText(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		}

	
	}
