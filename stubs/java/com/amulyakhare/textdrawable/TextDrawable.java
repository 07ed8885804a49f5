// Stand-in for com.amulyakhare.textdrawable.TextDrawable (TextDrawable 1.0.1, not served on Maven
// Central): a Drawable that draws the given letters on a coloured circle or rectangle. Only the
// members the app calls.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;

/**
 * Fills the oval or rectangle with the colour and centres the text on it, at half the shorter side
 * unless a font size is set.
 */
public class TextDrawable extends ShapeDrawable {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final int fontSize;

    private TextDrawable(Builder builder) {
        super(builder.shape);
        text = builder.text;
        fontSize = builder.fontSize;
        getPaint().setColor(builder.color);
        // The text colour is fixed white here, while the library's builder lets
        // beginConfig().textColor change it.
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static IShapeBuilder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        if (text == null || r.isEmpty()) {
            return;
        }
        textPaint.setTextSize(fontSize > 0 ? fontSize : Math.min(r.width(), r.height()) / 2f);
        float baseline = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, r.exactCenterX(), baseline, textPaint);
    }

    @Override
    public int getOpacity() {
        return android.graphics.PixelFormat.TRANSLUCENT;
    }

    public interface IShapeBuilder {
        TextDrawable buildRect(String text, int color);

        TextDrawable buildRound(String text, int color);
    }

    public static class Builder implements IShapeBuilder {
        private String text = "";
        private int color = Color.GRAY;
        private RectShape shape = new RectShape();
        private int fontSize = -1;

        public Builder fontSize(int size) {
            this.fontSize = size;
            return this;
        }

        @Override
        public TextDrawable buildRect(String text, int color) {
            return build(new RectShape(), text, color);
        }

        @Override
        public TextDrawable buildRound(String text, int color) {
            return build(new OvalShape(), text, color);
        }

        private TextDrawable build(RectShape shape, String text, int color) {
            this.shape = shape;
            this.text = text;
            this.color = color;
            return new TextDrawable(this);
        }
    }
}
