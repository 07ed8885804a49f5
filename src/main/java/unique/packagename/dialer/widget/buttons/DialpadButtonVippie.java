/*
 * DialpadButton subclass whose three constructors each pass through to the matching superclass
 * constructor and then call setCustomFont with the given context.
 */
package unique.packagename.dialer.widget.buttons;

import android.content.Context;
import android.util.AttributeSet;

import lib.app.dialer.widget.buttons.DialpadButton;

public class DialpadButtonVippie extends DialpadButton {

	public DialpadButtonVippie(Context context) {
		super(context);
		setCustomFont(context);
	}

	public DialpadButtonVippie(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context);
	}

	public DialpadButtonVippie(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context);
	}

	private void setCustomFont(Context context) {
	}

}
