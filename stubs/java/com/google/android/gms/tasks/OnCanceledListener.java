// Stand-in for com.google.android.gms.tasks.OnCanceledListener (Play Services Tasks, not served on Maven Central).
package com.google.android.gms.tasks;

public interface OnCanceledListener {
    void onCanceled();
}
