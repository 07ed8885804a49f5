/*
 * EditText base whose constructors call the empty, overridable initView hook; the one-, two- and
 * three-argument constructors skip it in the layout editor preview.
 */
package unique.packagename.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class MainEditText extends EditText {

	public MainEditText(Context context) {
		super(context);
		if(!isInEditMode()){
			initView();
		}
	}


	public MainEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(!isInEditMode()){
			initView();
		}
	}

	/**
	 * This four-argument constructor calls initView even in the layout editor preview.
	 */
	@TargetApi(21)
	public MainEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initView();
	}

	public MainEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode()){
			initView();
		}
	}

	public void initView() {
	}
}
