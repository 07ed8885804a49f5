package app.ui.events;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Applies the typeface only when drawing; measuring keeps the paint's own typeface. A null
 * typeface clears the paint's typeface.
 */
public class BoldTypefaceSpan extends MetricAffectingSpan {
    public Typeface typeface;

    @Override
    public void updateDrawState(TextPaint textPaint) {
        textPaint.setTypeface(typeface);
        textPaint.setFlags(textPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {

        // Measuring only adds the subpixel flag, the same flag drawing sets.
        textPaint.setFlags(textPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
