package so.plotline.insights.FlowViews;

import android.graphics.Bitmap;

/**
 * Receives a screenshot; null means it failed.
 */
public interface PlotlineScreenshotBitmapCallback {
    void onBitmap(Bitmap bitmap);
}
