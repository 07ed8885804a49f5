/*
 * Dialpad shown during a call: it inflates the calling layout, and layout id 0 in the editor
 * preview, where the parent skips init.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.netlive.pbx.R;

public class DialpadCalling extends Dialpad{
	public DialpadCalling(Context context) {
		super(context);
	}

	@Override
	public int getLayoutId() {
		return isInEditMode() ? 0 : R.layout.calling_dialpad;
	}

	public DialpadCalling(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
