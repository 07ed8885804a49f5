// Stand-in for com.google.android.gms.tasks.OnCompleteListener (Play Services Tasks, not served on Maven Central).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
