package com.google.android.play.core.integrity;

import android.content.Context;

/** Stand-in for Play Integrity (not served); see IntegrityManager. */
public class IntegrityManagerFactory {
    public static IntegrityManager create(Context context) {
        return new IntegrityManager();
    }
}
