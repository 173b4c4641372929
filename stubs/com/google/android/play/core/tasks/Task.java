// Stand-in for Play Core's Task: it completes unsuccessfully (no Play Store here).
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final Exception error;

    public Task(Exception error) {
        this.error = error;
    }

    /**
     * Fixed at false, unlike Play Core, whose tasks can succeed.
     */
    public boolean isSuccessful() {
        return false;
    }

    public T getResult() {
        throw new IllegalStateException(error);
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
