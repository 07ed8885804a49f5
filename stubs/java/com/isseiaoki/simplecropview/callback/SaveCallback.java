// Stand-in for com.isseiaoki.simplecropview.callback.SaveCallback (simplecropview 1.1.x, not served on Maven Central).
package com.isseiaoki.simplecropview.callback;

import android.net.Uri;

public interface SaveCallback extends Callback {
    void onSuccess(Uri uri);
}
