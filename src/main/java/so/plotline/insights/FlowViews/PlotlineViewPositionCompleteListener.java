package so.plotline.insights.FlowViews;

import so.plotline.insights.Models.ViewPosition;

/**
 * Receives an anchor's position once found; null means it was not found.
 */
public interface PlotlineViewPositionCompleteListener {
    void onViewReady(ViewPosition viewPosition);
}
