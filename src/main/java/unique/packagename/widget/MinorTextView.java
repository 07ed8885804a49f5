/*
 * TextView base whose constructors each call the empty, overridable initView hook, except in the
 * layout editor preview, where isInEditMode is true.
 */
package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MinorTextView extends TextView {

	public MinorTextView(Context context) {
		super(context);
		if(!isInEditMode()){
			initView();
		}
	}


	public MinorTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(!isInEditMode()){
			initView();
		}
	}

	public MinorTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode()){
			initView();
		}
	}

	public void initView() {
	}
}
