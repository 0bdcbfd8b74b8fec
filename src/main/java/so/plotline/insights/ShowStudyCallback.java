/*
 * Receives the overlay built for a step and shows it: it stores the overlay as the presenter,
 * posts ShowStudyRunnable to the main thread, and with a positive dismissAfter starts a timer that
 * sends a confirmed, dismissing action for the step. A null overlay, or Plotline being disabled,
 * clears the study-shown flag instead.
 */
package so.plotline.insights;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import so.plotline.insights.FlowViews.InlineMediaPlayer;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Tasks.DelayedRunTask;

public class ShowStudyCallback implements FlowPresenter.PresenterCallback {
    public final FlowStep study;
    public final FlowPresenter.FlowStepCallback callback;

    public ShowStudyCallback(FlowPresenter.FlowStepCallback callback, FlowStep study) {
        this.callback = callback;
        this.study = study;
    }

    @Override
    public void onPresenterReady(FlowPresenter.Overlay overlay, InlineMediaPlayer player) {
        // Without an overlay, or with Plotline disabled, nothing is shown.
        if (overlay != null && !Plotline.getInstance().getShouldDisablePlotline()) {
            FlowPresenter.getInstance().presenter = overlay;
            // Show the popup on UI thread.
            new Handler(Looper.getMainLooper()).post(new ShowStudyRunnable(this, player));
            if (study.dismissAfter > 0) {
                FlowPresenter.getInstance().timerTask = new DelayedRunTask(() -> {
                    // The presenter is set to null when showing failed; in that case the timer
                    // does nothing.
                    if (FlowPresenter.getInstance().presenter == null) {
                        return;
                    }
                    // Going through the overlay's onAction reaches the step's ActionListener,
                    // which dismisses the overlay and runs the default onAction effect.
                    FlowPresenter.getInstance().presenter.onAction(study.stepId, null, null, null, null, true, true);
                }, study.dismissAfter);
                FlowPresenter.getInstance().timerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            Plotline.getInstance().setStudyShown(false);
        }
    }

}
