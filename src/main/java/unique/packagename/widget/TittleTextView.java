/*
 * A text view whose constructors call an overridable applyFont hook outside edit mode, plus static
 * helpers that lazily load one shared typeface from the application's asset manager and apply it
 * to any TextView.
 */
package unique.packagename.widget;

import androidx.appcompat.widget.AppCompatTextView;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import unique.packagename.VippieApplication;

public class TittleTextView extends AppCompatTextView {
    /**
     * Shared cache filled on the first getCustomTypeface call; being public, anything assigned
     * here replaces the font for later callers.
     */
    public static Typeface customTypeface;

    public TittleTextView(Context context) {
        super(context);
        if (!isInEditMode())
            applyFont();
    }

    public static Typeface getCustomTypeface() {
        if (customTypeface == null) {
            // Loaded only while the cache is empty, from the asset path getFont returns.
            customTypeface = Typeface.createFromAsset(VippieApplication.assetManager, getFont());
        }
        return customTypeface;
    }

    public static void setCustomFont(TextView ttv) {
        getCustomTypeface();
        // Passing the current style keeps, for example, a bold view bold with the new typeface; a
        // view without a typeface gets the plain one.
        if (ttv.getTypeface() != null) {
            ttv.setTypeface(customTypeface, ttv.getTypeface().getStyle());
        } else {
            ttv.setTypeface(customTypeface);
        }
    }

    public TittleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            applyFont();
    }

    public TittleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode())
            applyFont();
    }

    // Hook called on construction outside edit mode; does nothing here.
    public void applyFont() {
    }

    public static String getFont() {
        return "fonts/Roboto-Medium.ttf";
    }
}
