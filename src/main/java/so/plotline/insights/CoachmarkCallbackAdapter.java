/*
 * Bridges coachmark events to the step's ActionListener: completing or dismissing a coachmark each
 * send an untyped, confirmed action that does not dismiss the overlay, while step changes only
 * reach the base listener.
 */
package so.plotline.insights;

import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;

public class CoachmarkCallbackAdapter extends CoachmarkView.CoachmarkListener {
    public final ViewPositionHandler handler;

    public CoachmarkCallbackAdapter(ViewPositionHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onComplete(CoachmarkView coachmark) {
        super.onComplete(coachmark);
        // With a null type and confirmed set, the listener runs the step's default onAction effect
        // and stops any playing media.
        if (handler.actionListener != null) {
            handler.actionListener.onAction(handler.study.stepId, null, null, null, null, false, true);
        }
    }

    @Override
    public void onDismiss(CoachmarkView coachmark) {
        super.onDismiss(coachmark);
        if (handler.actionListener != null) {
            handler.actionListener.onAction(handler.study.stepId, null, null, null, null, false, true);
        }
    }

    @Override
    public void onStep(CoachmarkView coachmark, boolean dismissed) {
        super.onStep(coachmark, dismissed);
    }
}
