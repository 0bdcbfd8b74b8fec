package so.plotline.insights.FlowViews;

import android.app.Activity;

/**
 * Takes a screenshot of an activity's window.
 */
public interface PlotlineScreenshotCallback {
    void onScreenshot(Activity activity, PlotlineScreenshotBitmapCallback callback);
}
