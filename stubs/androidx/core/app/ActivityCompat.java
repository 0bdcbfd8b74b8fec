package androidx.core.app;

import android.app.Activity;

/**
 * Stand-in for AndroidX core's ActivityCompat (served only as an Android archive): called members
 * only.
 */
public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike AndroidX, there is no pre-API-23 path; the platform method is always called.
        activity.requestPermissions(permissions, requestCode);
    }
}
