/*
 * Writes debug-level log lines tagged "Plotline", each prefixed with the current epoch
 * milliseconds, only while the Plotline instance has debugging enabled.
 */
package so.plotline.insights.Helpers;

import android.util.Log;

import so.plotline.insights.Plotline;

public class DebugHelper {
    public static void log(String str) {
        if (Plotline.getInstance().getShouldEnableDebug()) {
            Log.d("Plotline", System.currentTimeMillis() + ", " + str);
        }
    }
}
