/*
 * Stand-in for Google Play services' Task: the outcome of an asynchronous call, here made already
 * complete with either a result or an exception. A listener is called back on the main thread, by
 * a post to the main looper, never from inside addOnCompleteListener itself.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;
    private final Exception error;

    public Task(TResult result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public boolean isSuccessful() { return error == null; }

    public TResult getResult() { return result; }

    public Exception getException() { return error; }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
