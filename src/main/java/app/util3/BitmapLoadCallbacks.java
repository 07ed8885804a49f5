/*
 * Declares the callback through which a loaded bitmap is delivered with its key.
 */
package app.util3;

import android.graphics.Bitmap;

 public interface BitmapLoadCallbacks<T> {

    public interface Callback<T> {

        void onBitmapLoaded(T identifier, Bitmap bitmap);
    }
}
