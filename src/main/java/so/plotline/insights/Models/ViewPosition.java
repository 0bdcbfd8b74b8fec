/*
 * Pairs an anchor rectangle with a target rectangle, and can return the target shifted by offsets
 * given in dp and converted to pixels by ViewUtils.dpToPx.
 */
package so.plotline.insights.Models;

import android.graphics.RectF;

import so.plotline.insights.FlowViews.ViewUtils;

public class ViewPosition {
    public RectF anchorRect;
    public RectF targetRect;

    public ViewPosition(RectF anchorRect, RectF targetRect) {
        this.anchorRect = anchorRect;
        this.targetRect = targetRect;
    }

    // Shifts the target rect left by offsetXDp and down by offsetYDp
    public RectF inflateRect(Integer offsetXDp, Integer offsetYDp) {
        // Works on a copy, so targetRect is unchanged. For example, if dpToPx turns 4 into 8 and 2
        // into 4, offsets (4, 2) move the rectangle 8 px left and 4 px down.
        RectF rect = new RectF(targetRect);
        return new RectF(rect.left - ViewUtils.dpToPx(offsetXDp),
                rect.top + ViewUtils.dpToPx(offsetYDp),
                rect.right - ViewUtils.dpToPx(offsetXDp),
                rect.bottom + ViewUtils.dpToPx(offsetYDp));
    }
}
