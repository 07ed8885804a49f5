/*
 * Runnable that sets a bitmap on an image view; BaseCallFragment posts it with runOnUiThread,
 * since views may only change on the UI thread.
 */
package app.call.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageUpdateTask implements Runnable {
    public final Bitmap bitmap;
    public final ImageView holder;
    public ImageUpdateTask(ImageView holder, Bitmap bitmap) {
        this.holder = holder;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        holder.setImageBitmap(bitmap);
    }
}
