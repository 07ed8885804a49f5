/*
 * Draws the normal image, then, when a border color is set, a rounded stroke whose width and
 * corner size both come from cornerRadius.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {

    public int borderColor;
    public int cornerRadius = 30;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBorder(int color, int radius) {
        borderColor = color;
        cornerRadius = radius;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // borderColor holds a color resource id resolved through getResources(); the default 0
        // draws no border. The stroke is a third of the radius and the rect is pushed out by half
        // of that: the default radius 30 gives a 10 px stroke and a 5 px inset.
        if (borderColor > 0) {
            int borderWidth = cornerRadius / 3;
            int inset = borderWidth / 2;

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(getResources().getColor(borderColor));
            RectF rectF = new RectF(0 - inset, 0 - inset, canvas.getWidth() + inset, canvas.getHeight() + inset);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        }
    }
}
