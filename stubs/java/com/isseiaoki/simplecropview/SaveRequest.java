// Stand-in for com.isseiaoki.simplecropview.SaveRequest (simplecropview 1.1.x, not served on Maven
// Central): writes a bitmap to a Uri (JPEG for .jpg/.jpeg paths, PNG otherwise) in the background.
package com.isseiaoki.simplecropview;

import android.graphics.Bitmap;
import android.net.Uri;

import com.isseiaoki.simplecropview.callback.SaveCallback;

public class SaveRequest {
    private final CropImageView cropImageView;
    private final Bitmap image;

    public SaveRequest(CropImageView cropImageView, Bitmap image) {
        this.cropImageView = cropImageView;
        this.image = image;
    }

    public void execute(Uri saveUri, SaveCallback callback) {
        cropImageView.saveAsync(saveUri, image, callback);
    }
}
