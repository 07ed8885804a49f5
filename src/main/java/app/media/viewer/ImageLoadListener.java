package app.media.viewer;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;

import b.f.a.b.q.a_2;

/**
 * Only the bitmap callback acts; the other callbacks do nothing.
 */
public class ImageLoadListener implements a_2 {
    public final ImageZoomFragment fragment;

    public ImageLoadListener(ImageZoomFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public void a(String imageUri, View view, FailReason failReason) {

    }

    @Override
    public void a(String imageUri, View view) {

    }

    @Override
    public void a(String imageUri, View view, Bitmap loadedImage) {
        // No matrix is passed, and the scale bounds are 1.0 and 10.0.
        fragment.imageView.setImageBitmap(loadedImage, null, 1.0f, 10.0f);
    }

    @Override
    public void b(String imageUri, View view) {

    }
}
