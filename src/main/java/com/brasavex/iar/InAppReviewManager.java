/*
 * Requests and shows the Play in-app review flow, using static state shared by its two methods.
 * requestReviewInfo creates the ReviewManager on first use, sets the launch flag and asks for a
 * ReviewInfo. On success, the callback stores it and calls launchReviewFlow if the flag is still
 * set. launchReviewFlow needs an activity and a stored ReviewInfo; when no ReviewInfo is ready, it
 * only sets the flag so that a later successful request launches the flow. Once the flow starts,
 * both values are cleared, so each ReviewInfo is used for one launch.
 */
package com.brasavex.iar;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import org.cocos2dx.cpp.AppActivity;

public class InAppReviewManager {

    private static final String TAG = "InAppReviewManager";

    private static ReviewManager reviewManager;
    private static ReviewInfo reviewInfo;
    /**
     * Set before each request, and by launchReviewFlow when no ReviewInfo is ready yet; cleared
     * when a request fails or a flow is launched.
     */
    private static boolean shouldLaunchReview = false;


    public static void requestReviewInfo() {
        Log.d(TAG, "requestReviewInfo initiated");
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            Log.d(TAG, "requestReviewInfo activity is null");
            return;
        }

        if (reviewManager == null) {
            reviewManager = ReviewManagerFactory.create(activity);
        }

        // Set before the request so that the completion callback goes on to launch the flow.
        shouldLaunchReview = true;
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "requestReviewFlow success");
                    reviewInfo = task.getResult();
                    if (shouldLaunchReview) {
                        launchReviewFlow();
                    }
                    return;
                }
                // Clearing the flag drops a pending launch, including one that launchReviewFlow
                // asked for while the request was running; reviewInfo keeps whatever it held
                // before.
                shouldLaunchReview = false;

                Log.d(TAG, "requestReviewFlow failed");
            }
        });
    }

    public static void launchReviewFlow() {
        Log.d(TAG, "launchReviewFlow initiated");

        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            Log.d(TAG, "launchReviewFlow activity is null");
            return;
        }
        // When reviewInfo is non-null, reviewManager is too, because reviewInfo is only assigned
        // inside the callback of a request made on reviewManager.
        if (reviewInfo == null) {
            Log.d(TAG, "launchReviewFlow reviewInfo is null");
            shouldLaunchReview = true;
            return;
        }

        Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
        flow.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "LaunchReview Failed");
            }
        });

        flow.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Log.d(TAG, "LaunchReview SUCCESS");
            }
        });

        // Cleared right after the flow starts, so another requestReviewInfo is needed before the
        // next launch.
        reviewInfo = null;
        shouldLaunchReview = false;
    }
}
