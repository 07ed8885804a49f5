// Stand-in for com.isseiaoki.simplecropview.callback.CropCallback (simplecropview 1.1.x, not served on Maven Central).
package com.isseiaoki.simplecropview.callback;

import android.graphics.Bitmap;

public interface CropCallback extends Callback {
    void onSuccess(Bitmap cropped);
}
