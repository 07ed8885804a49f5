/*
 * TextView subclass plus a shared Roboto Medium typeface, loaded once from the app assets and
 * applied by setCustomFont to any TextView; the constructors call only the empty initialize(), so
 * they set no font.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import unique.packagename.VippieApplication;

public class TitleTextView extends TextView {
    public TitleTextView(Context context) {
        super(context);
        if (!isInEditMode()) {
            initialize();
        }

    }

    public TitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initialize();
        }

    }

    public TitleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            initialize();
        }

    }

    public static Typeface customTypeface;

    public static Typeface getCustomTypeface() {
        // Created on first use and reused by every later call; VippieApplication.assetManager must
        // be set before then.
        if (customTypeface == null) {
            String fontPath = "fonts/Roboto-Medium.ttf";
            customTypeface = Typeface.createFromAsset(VippieApplication.assetManager, fontPath);
        }

        return customTypeface;
    }

    public void initialize() {
    }

    public static void setCustomFont(TextView textView) {
        getCustomTypeface();
        // Keeps the view's current style, such as bold or italic, when swapping the family; a view
        // with no typeface gets the font's default style.
        if (textView.getTypeface() != null) {
            textView.setTypeface(customTypeface, textView.getTypeface().getStyle());
        } else {
            textView.setTypeface(customTypeface);
        }
    }
}
