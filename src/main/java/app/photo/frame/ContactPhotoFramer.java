/*
 * Image-loader bitmap processor that crops a contact photo to the shape of a mask drawable and
 * draws a frame drawable over it, returning a new bitmap the size of the input.
 */
package app.photo.frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.netlive.pbx.R;

public class ContactPhotoFramer implements com.nostra13.universalimageloader.core.process.BitmapProcessor {
    public Context context;

    public ContactPhotoFramer(Context context) {
        this.context = context;
    }

    @Override
    public Bitmap process(Bitmap bitmap) {

        Bitmap finalPicture = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Drawable mask = this.context.getResources().getDrawable(R.drawable.ic_select_picture_contact_mask);
        mask.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Canvas mCanvas = new Canvas(finalPicture);
        // The mask is drawn first so that its alpha defines where the photo may appear.
        mask.draw(mCanvas);
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        // SRC_IN keeps photo pixels only where the mask already has alpha, scaled by that alpha;
        // outside the mask the result stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Rect imageRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        mCanvas.drawBitmap(bitmap, imageRect, imageRect, paint);
        final Drawable framePng = this.context.getResources().getDrawable(R.drawable.ic_select_picture_contact_frame);
        // The frame is rendered into its own bitmap at the photo's size, then drawn over the
        // masked photo with a default paint, which blends it source-over.
        final Bitmap frameBmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(frameBmp);
        framePng.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        framePng.draw(c);
        mCanvas.drawBitmap(frameBmp, imageRect, imageRect, new Paint());
        // The input bitmap is not modified; the caller gets the newly created one.
        return finalPicture;
    }
}
