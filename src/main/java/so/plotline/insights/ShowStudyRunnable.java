/*
 * Posted to the main thread to show the current presenter; when a step callback exists, it reports
 * the step through onCallback and then starts the media player. Any exception clears the
 * study-shown flag and the presenter so a later study can be shown.
 */
package so.plotline.insights;

import so.plotline.insights.FlowViews.InlineMediaPlayer;

public class ShowStudyRunnable implements Runnable {
    public final ShowStudyCallback handler;
    public final InlineMediaPlayer player;

    public ShowStudyRunnable(ShowStudyCallback handler, InlineMediaPlayer player) {
        this.handler = handler;
        this.player = player;
    }

    @Override
    public void run() {
        try {
            FlowPresenter.getInstance().presenter.show();
            if (handler.callback != null) {
                handler.callback.onCallback(handler.study.stepId);
                player.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Plotline.getInstance().setStudyShown(false);
            FlowPresenter.getInstance().presenter = null;
        }
    }
}
