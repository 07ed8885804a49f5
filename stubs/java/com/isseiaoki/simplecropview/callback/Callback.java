// Stand-in for com.isseiaoki.simplecropview.callback.Callback (simplecropview 1.1.x, not served on Maven Central).
package com.isseiaoki.simplecropview.callback;

public interface Callback {
    void onError(Throwable e);
}
