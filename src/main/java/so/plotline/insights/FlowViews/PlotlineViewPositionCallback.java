package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.view.View;

import java.util.List;

/**
 * Lets the host app supply its own lookup of elements by fragment and element id; listeners
 * receive results asynchronously.
 */
public interface PlotlineViewPositionCallback {
    /**
     * 1. Retrieve the View corresponding to element with unique ID elementId under fragment
     * 2. Find whether it is currently visible on screen
     */
    void areViewsPresent(Activity currentActivity, List<ElementSearchObject> searchObjects, PlotlineViewsPresenceListener presenceListener);
    void getViewPosition(Activity currentActivity, String clientFragmentId, String clientElementId, PlotlineViewPositionCompleteListener completeListener);
    View getView(Activity currentActivity, String clientFragmentId, String clientElementId);
    /**
     * Reports every visible element with its position in a single callback.
     */
    void getAllElements(Activity currentActivity, PlotlineScreenshotPositionsCompleteListener completeListener);
}
