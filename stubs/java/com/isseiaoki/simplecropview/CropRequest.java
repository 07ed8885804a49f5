// Stand-in for com.isseiaoki.simplecropview.CropRequest (simplecropview 1.1.x, not served on Maven
// Central): crops the CropImageView's image (loading sourceUri first when none is shown).
package com.isseiaoki.simplecropview;

import android.net.Uri;

import com.isseiaoki.simplecropview.callback.CropCallback;

public class CropRequest {
    private final CropImageView cropImageView;
    private final Uri sourceUri;
    private int outputWidth;

    public CropRequest(CropImageView cropImageView, Uri sourceUri) {
        this.cropImageView = cropImageView;
        this.sourceUri = sourceUri;
    }

    public CropRequest outputWidth(int outputWidth) {
        this.outputWidth = outputWidth;
        return this;
    }

    public void execute(CropCallback callback) {
        if (outputWidth > 0) {
            cropImageView.setOutputWidth(outputWidth);
        }
        cropImageView.cropAsync(sourceUri, callback);
    }
}
