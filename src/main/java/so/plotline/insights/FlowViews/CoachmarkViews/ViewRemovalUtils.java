package so.plotline.insights.FlowViews.CoachmarkViews;

import android.view.View;
import android.view.ViewManager;
import android.view.ViewTreeObserver;

/*
    Class containing all the utility functions related to view removal
 */
public class ViewRemovalUtils {
    // Safely removes a view
    public static void removeViewSafely(ViewManager mgr, View v) {
        // A null manager or view does nothing. Any exception thrown by removeView is swallowed.
        if (mgr == null || v == null) return;
        try {
            mgr.removeView(v);
        } catch (Exception ignored) {
        }
    }

    // Remove layout listener
    public static void removeLayoutListener(ViewTreeObserver vto, ViewTreeObserver.OnGlobalLayoutListener cb) {
        vto.removeOnGlobalLayoutListener(cb);
    }
}
