// Stand-in for Play Core's ReviewManager: without the Play Store every review task fails.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {
    /**
     * Always fails, whereas Play Core would ask the Play Store.
     */
    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(new IllegalStateException("Play Store not available"));
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return new Task<>(new IllegalStateException("Play Store not available"));
    }
}
