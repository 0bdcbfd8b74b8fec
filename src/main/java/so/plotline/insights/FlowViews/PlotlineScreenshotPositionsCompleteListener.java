package so.plotline.insights.FlowViews;

import org.json.JSONArray;

/**
 * Receives the positions of the page's elements for a screenshot.
 */
public interface PlotlineScreenshotPositionsCompleteListener {
    void onPositionsReady(JSONArray positions);
}
