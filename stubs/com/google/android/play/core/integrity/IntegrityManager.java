package com.google.android.play.core.integrity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Plain stand-in for Play Integrity, an attestation service that can't be had: every request is
 * refused with an IntegrityServiceException. The error code is API_NOT_AVAILABLE (-1) unless a
 * test sets another; no token is ever issued.
 */
public class IntegrityManager {
    public static int refusalErrorCode = -1;

    IntegrityManager() {
    }

    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        TaskCompletionSource<IntegrityTokenResponse> source = new TaskCompletionSource<>();
        source.setException(new IntegrityServiceException(refusalErrorCode));
        return source.getTask();
    }
}
