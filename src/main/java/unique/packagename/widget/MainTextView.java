/*
 * TextView base with an empty initView hook, called outside the layout editor preview, plus a
 * shared, lazily loaded Roboto Regular typeface.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import unique.packagename.VippieApplication;

public class MainTextView extends TextView {

    public MainTextView(Context context) {
        super(context);
        if(!isInEditMode()){
            initView();
        }
    }


    public MainTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(!isInEditMode()){
            initView();
        }
    }

    public MainTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode()){
            initView();
        }
    }

    public void initView() {
    }

    /**
     * Loaded from fonts/Roboto-Regular.ttf in the app assets on the first getCustomTypeface call,
     * then reused by every later caller.
     */
    public static Typeface customTypeface;

    public static Typeface getCustomTypeface() {
        if (customTypeface == null)
            customTypeface = Typeface.createFromAsset(VippieApplication.assetManager, "fonts/Roboto-Regular.ttf");
        return customTypeface;
    }

    /**
     * Leaves the given view unchanged; it does not apply the custom typeface.
     */
    public static void setCustomFont(TextView textView) {
    }
}
