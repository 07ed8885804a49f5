/*
 * Plain EditText whose three constructors call initialize() only outside the layout editor
 * preview; initialize() is empty here, so an override runs setup on real devices but never in the
 * preview.
 */
package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class RegularEditText extends EditText {

    public RegularEditText(Context context) {
        super(context);
        if (!isInEditMode()) {
            initialize();
        }
    }

    public RegularEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initialize();
        }
    }

    public RegularEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            initialize();
        }
    }

    public void initialize() {
    }
}
