package androidx.core.content;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

/**
 * Stand-in for AndroidX core's ContextCompat (served only as an Android archive): called members only.
 */
public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void startForegroundService(Context context, Intent intent) {
        // Requires API 26; AndroidX falls back to startService on older releases.
        context.startForegroundService(intent);
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
