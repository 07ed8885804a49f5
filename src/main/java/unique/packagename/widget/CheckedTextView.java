/*
 * CheckedTextView with a process-wide Roboto typeface read from the application assets on the
 * first request and reused afterwards. Each constructor calls applyCustomFont except in the layout
 * editor preview.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import unique.packagename.VippieApplication;

public class CheckedTextView extends android.widget.CheckedTextView {
    public static Typeface customTypeface = null;

    public static Typeface getCustomTypeface() {
        // Created on the first call only; later calls return the same instance.
        if (customTypeface == null) {
            customTypeface = Typeface.createFromAsset(VippieApplication.assetManager, "fonts/Roboto-Regular.ttf");
        }
        return customTypeface;
    }

    public CheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            applyCustomFont();
        }
    }

    public CheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            applyCustomFont();
        }
    }

    public CheckedTextView(Context context) {
        super(context);
        if (!isInEditMode()) {
            applyCustomFont();
        }
    }

    public static void setCustomFont(TextView tv) {
    }

    public void applyCustomFont() {
        setCustomFont(this);
    }

}
