/*
 * Requests a Play Integrity token for a caller-supplied nonce and reports the outcome to native
 * code through nativeOnIntegrityCheckResult, along with the elapsed milliseconds. init must run
 * first, because triggerIntegrityCheckFlow uses the manager it creates. A failure whose
 * IntegrityServiceException error code is in RETRY_ERROR_CODE is retried on the main looper with a
 * growing delay, up to MAX_INTEGRITY_CHECK_RETRIES times. Other failures, and failures after the
 * retries run out, report false with the error code as a string. The one static retry counter is
 * reset to zero whenever a result is reported.
 */
package com.brasavex.integrity;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityServiceException;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.cocos2dx.cpp.AppActivity;

public class IntegrityChecker {

    private static final String TAG = "IntegrityChecker";

    /**
     * Caps consecutive retries; since each delay is count × 3000 ms, the five retries wait 3, 6,
     * 9, 12 and 15 s, which is 45 s in total.
     */
    private static final int MAX_INTEGRITY_CHECK_RETRIES = 5;
    // Integrity error codes that are worth retrying
    private static final Set<Integer> RETRY_ERROR_CODE = new HashSet<>(Arrays.asList
            (-8, -12, -100));

    /**
     * Shared by all calls, so checks that overlap for different nonces draw on and reset the same
     * count.
     */
    private static int currentRetryCount = 0;
    private static IntegrityManager integrityManager;

    public static native void nativeOnIntegrityCheckResult(boolean success,
                                                           String integrityToken, int timeMilliSeconds);

    public static void init(AppActivity activity) {
        integrityManager = IntegrityManagerFactory.create(activity);
    }

    public static void triggerIntegrityCheckFlow(String nonce) {
        Log.d(TAG, "Hitting google for integrity check");
        // Timing is per attempt: a retry calls triggerIntegrityCheckFlow again and takes a new
        // start time, so the reported figure covers only the last request and leaves out earlier
        // attempts and delays.
        long startTime = System.nanoTime();

        // Create an integrity token request
        Task<IntegrityTokenResponse> integrityTokenResponse = integrityManager.requestIntegrityToken(
                IntegrityTokenRequest.builder()
                        .setNonce(nonce)
                        .build());

        integrityTokenResponse.addOnSuccessListener(new OnSuccessListener<IntegrityTokenResponse>() {
            public void onSuccess(IntegrityTokenResponse response) {
                currentRetryCount = 0;
                // Dividing the nanosecond difference by 1,000,000 gives milliseconds; for example,
                // 1,250,000,000 ns is reported as 1250.
                long timeTaken = System.nanoTime() - startTime;
                nativeOnIntegrityCheckResult(true, response.token(),
                        (int) (timeTaken / 1000000));
            }
        });

        integrityTokenResponse.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "failed to get integrity response: "  + e.getMessage());

                // Stays 0 for exceptions that are not IntegrityServiceException, so native code
                // receives "0" for those.
                int errorCode = 0;
                if (e instanceof IntegrityServiceException) {
                    IntegrityServiceException exception = (IntegrityServiceException) e;
                    errorCode = exception.getErrorCode();
                    if (RETRY_ERROR_CODE.contains(errorCode)
                            && currentRetryCount < MAX_INTEGRITY_CHECK_RETRIES) {
                        currentRetryCount += 1;
                        // The retry reuses the same nonce; after the increment, the first retry is
                        // posted 3000 ms later, the second 6000 ms later, and so on.
                        new Handler(Looper.getMainLooper())
                                .postDelayed(
                                        () -> IntegrityChecker.triggerIntegrityCheckFlow(nonce),
                                        currentRetryCount * 3000);
                        return;
                    }
                }
                currentRetryCount = 0;
                long timeTaken = System.nanoTime() - startTime;
                // On failure the token argument carries the error code as text, for example "-12"
                // once the retries for that code are used up.
                nativeOnIntegrityCheckResult(false, "" + errorCode,
                        (int) (timeTaken / 1000000));
            }
        });
    }
}
