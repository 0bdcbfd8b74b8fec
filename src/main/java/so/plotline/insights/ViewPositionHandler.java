/*
 * Receives the anchor position of an anchored step and turns it into an overlay for the
 * PresenterCallback. The rect is offset by the layout offsets and checked against the window. If
 * the anchor is missing or off screen, a null overlay is reported, so ShowStudyCallback releases
 * the study-shown flag; an off-screen anchor also finishes the step. Otherwise it records the rect
 * on FlowPresenter and builds a tooltip, a coachmark wrapped as an Overlay, or a badge on the
 * actual view. Actions from each view reach the shared ActionListener passed in from presentStudy.
 */
package so.plotline.insights;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import so.plotline.insights.FlowViews.BadgeView.BadgeOverlay;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkBuilder;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;
import so.plotline.insights.FlowViews.InlineMediaPlayer;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.FlowViews.TooltipViews.TooltipView;
import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.ViewPosition;

public class ViewPositionHandler implements PlotlineViewPositionCompleteListener {
    public final InlineMediaPlayer player;
    public final FlowStep study;
    public final FlowPresenter.PresenterCallback presenterCallback;
    public final Activity activity;
    public final FlowPresenter.FlowStepCallback callback;
    public final FlowPresenter.ActionListener actionListener;

    public ViewPositionHandler(final FlowPresenter.PresenterCallback presenterCallback, InlineMediaPlayer player, FlowStep study, final Activity activity, FlowPresenter.FlowStepCallback callback, final FlowPresenter.ActionListener actionListener) {
        this.presenterCallback = presenterCallback;
        this.player = player;
        this.study = study;
        this.activity = activity;
        this.callback = callback;
        this.actionListener = actionListener;
    }

    @Override
    public void onViewReady(ViewPosition viewPosition) {
        // No position means the anchor was not found, so a null overlay is reported with the
        // player.
        if (viewPosition == null) {
            presenterCallback.onPresenterReady(null, player);
            return;
        }

        // Activity is passed in for display context and for checking visibility.
        RectF position = viewPosition.inflateRect(study.layout.offsetX, study.layout.offsetY);
        RectF targetPosition = viewPosition.inflateRect(study.layout.offsetX, study.layout.offsetY);

        // The anchor must lie inside the window, allowing for the step's marginFilter. If it does
        // not, the step is finished through the callback and nothing is shown.
        if (!ViewUtils.isInsideWindow(activity, position, study.marginFilter)) {
            // View becomes invisible in screen.
            // Cancel the flow.
            if (callback != null) {
                callback.onFinished(study.stepId);
            }
            presenterCallback.onPresenterReady(null, player);
            return;
        }

        if (targetPosition == null || position == null) {
            presenterCallback.onPresenterReady(null, player);
            return;
        }
        // Stored only after the anchor has passed the window check.
        FlowPresenter.getInstance().lastViewRect = position;

        // Show popup in correct type.
        switch (study.stepType) {
            // These three types share one tooltip builder; the step itself decides how the tooltip
            // is drawn.
            case "BANNER":
            case "SPOTLIGHT":
            case "TOOLTIP":
                // Make the tooltip

                TooltipView tooltip = new TooltipView.TooltipBuilder(activity).setFlowStep(
                        study).setTargetRect(
                        targetPosition).setViewRect(
                        position).setActionListener(actionListener).build();
                presenterCallback.onPresenterReady(tooltip, player);
                break;

            case "COACHMARK":
                // Make the Coachmark
                CoachmarkBuilder coach = CoachmarkBuilder.create(new Rect((int) targetPosition.left, (int) targetPosition.top, (int) targetPosition.right, (int) targetPosition.bottom), "", "")
                        .setCornerRadius((int) ViewUtils.pxToDp(position.width() / 2))
                        .applyStory(study, activity)
                        .setListener(actionListener);


                // The coachmark is attached to the decor view only in show, covering the whole
                // window.
                final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
                final ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // The content view is passed as the placeholder alongside the decor view that
                // hosts the coachmark.
                final ViewGroup placeholderView = decorView.findViewById(android.R.id.content);
                // The adapter turns the coachmark's complete and dismiss events into confirmed
                // actions on this handler's actionListener.
                final CoachmarkView coachmarkView = new CoachmarkView(activity, decorView, placeholderView, coach, new CoachmarkCallbackAdapter(this));

                FlowPresenter.Overlay coachMarkOverlay = new FlowPresenter.Overlay() {
                    @Override
                    public void show() {
                        // Adding the view to the decor view at full size is what makes the
                        // coachmark visible, so nothing appears until show runs.
                        decorView.addView(coachmarkView, containerParams);
                    }

                    @Override
                    public boolean isShowing() {
                        return coachmarkView != null && coachmarkView.isShowing();
                    }

                    @Override
                    public void dismiss() {
                        // Called by the action listener when an action asks to dismiss, and
                        // through it by the auto-dismiss timer.
                        coachmarkView.dismiss(true);
                    }

                    @Override
                    public void onAction(String stepId, String elementId, String type, String destination, String taskKey, boolean shouldDismiss, boolean confirmed) {
                        if (actionListener != null) {
                            actionListener.onAction(stepId, elementId, type, destination, taskKey, shouldDismiss, confirmed);
                        }
                    }
                };

                presenterCallback.onPresenterReady(coachMarkOverlay, player);
                break;

            case "BADGE":
                // A badge needs the actual View rather than only its rect, so the position
                // callback is asked for it with the same fragment and element ids.
                final View view = PlotlineInternal.getInstance().getPositionCallback().getView(activity, study.clientFragmentId, study.clientElementId);

                // BadgeOverlay is itself an Overlay and receives the shared listener for its
                // actions.
                BadgeOverlay badgeOverlay = new BadgeOverlay(activity, view, study, actionListener);
                presenterCallback.onPresenterReady(badgeOverlay, player);

                break;
        }
    }
}
