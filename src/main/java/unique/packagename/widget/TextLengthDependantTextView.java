package unique.packagename.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import unique.packagename.service.cloud.MyFirebaseMessagingService;

public class TextLengthDependantTextView extends MainTextView {
    public Context context;
    public int maxTextSize = 40;
    public Paint measurePaint;
    public int minTextSize = 8;
    public int defaultMaxSizeDp = 40;

    public TextLengthDependantTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initSizes();
    }

    public TextLengthDependantTextView(Context context) {
        super(context);
        initSizes();
    }

    /**
     * Resizes the font so that the text fits into the given width, as large as possible.
     * 
     * @param text
     *            - the text to measure
     */
    public final void fitTextToWidth(String text, int width) {
        // If width not initialized yet, skip and wait for the next call (should happen from onSizeChanged)
        if (width <= 0)
            return;
        // Get the padding of the border
        int padding = getPaddingLeft() + getPaddingRight();
        // Subtract the padding from the maximum width
        width = width - padding;

        // Prepare our own paint and set it's properties to match the widget
        measurePaint.set(this.getPaint());

        // Draw the text with the maximum size to see if it fits
        measurePaint.setTextSize(maxTextSize);
        float textWidth = measurePaint.measureText(text);
        // If the size with the maximum font size doesn't fit, calculate which size will
        if (textWidth > width) {
            // The search ends once high and low are within 1 px, and low is applied. For example,
            // from 40 down to 8 it takes five halvings. If even minTextSize is too wide, the text
            // is set at minTextSize and still overflows.
            float textSize = maxTextSize;
            float high = maxTextSize;
            float low = minTextSize;

            // We'll do a binary search for the best fitting font size
            while (high - low > 1f) {
                textSize = (high + low) / 2f;

                measurePaint.setTextSize(textSize);
                textWidth = measurePaint.measureText(text);

                if (textWidth >= width) {
                    high = textSize;
                } else {
                    low = textSize;
                }
            }

            setTextSize(TypedValue.COMPLEX_UNIT_PX, low);
        } else {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
        }
    }

    /**
     * Both bounds are converted from dp to px, so fitTextToWidth compares pixel widths.
     */
    public final void initSizes() {
        measurePaint = new Paint();
        measurePaint.set(this.getPaint());
        maxTextSize = MyFirebaseMessagingService.PushUtils.dpToPx(context, defaultMaxSizeDp);
        minTextSize = MyFirebaseMessagingService.PushUtils.dpToPx(context, 8);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec size is taken as the width whatever the spec mode, and the measured height is
        // kept.
        int myWidth = MeasureSpec.getSize(widthMeasureSpec);
        int myHeight = getMeasuredHeight();
        fitTextToWidth(getText().toString(), myWidth);
        setMeasuredDimension(myWidth, myHeight);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw) {
            fitTextToWidth(getText().toString(), w);
        }
    }

    @Override
    public void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        fitTextToWidth(text.toString(), getWidth());
    }

    /**
     * The new maximum only takes effect at the next fit, triggered by a text, size or measure
     * change.
     */
    public void setMaxSizeInDP(int size) {
        maxTextSize = MyFirebaseMessagingService.PushUtils.dpToPx(context, size);
    }
}
