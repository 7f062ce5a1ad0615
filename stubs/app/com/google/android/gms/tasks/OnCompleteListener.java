/* Stand-in for Google Play services' OnCompleteListener: told once its Task has completed. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
