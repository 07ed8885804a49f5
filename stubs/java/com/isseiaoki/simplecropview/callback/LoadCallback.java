// Stand-in for com.isseiaoki.simplecropview.callback.LoadCallback (simplecropview 1.1.x, not served on Maven Central).
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback extends Callback {
    void onSuccess();
}
