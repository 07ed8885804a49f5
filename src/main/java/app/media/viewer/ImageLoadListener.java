/*
 * Image loader callback for the zoom fragment that hands the finished bitmap to the fragment's
 * touch zoom view; it does nothing when a load starts, fails or is cancelled.
 */
package app.media.viewer;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageLoadListener implements ImageLoadingListener {
    public final ImageZoomFragment fragment;

    public ImageLoadListener(ImageZoomFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // No initial matrix is passed, and the zoom range is 1.0 to 10.0, so the image can be
        // enlarged up to tenfold from its base fit.
        fragment.imageView.setImageBitmap(loadedImage, null, 1.0f, 10.0f);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {


    }
}
