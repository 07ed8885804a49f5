// Stand-in for com.isseiaoki.simplecropview.LoadRequest (simplecropview 1.1.x, not served on Maven
// Central): loads the image at a Uri into its CropImageView in the background.
package com.isseiaoki.simplecropview;

import android.net.Uri;

import com.isseiaoki.simplecropview.callback.LoadCallback;

public class LoadRequest {
    private final CropImageView cropImageView;
    private final Uri sourceUri;

    public LoadRequest(CropImageView cropImageView, Uri sourceUri) {
        this.cropImageView = cropImageView;
        this.sourceUri = sourceUri;
    }

    public void execute(LoadCallback callback) {
        cropImageView.loadAsync(sourceUri, callback);
    }
}
