/*
 * Follows activity lifecycle events for Plotline. On each resume it remembers the activity,
 * records a page view and shows the floating button. For a FragmentActivity it also installs a
 * back-press handler that first sends a showing flow presenter its onAction call. On pause it
 * sends the same call to a showing presenter and flags the element search task to stop. The
 * remembered activity is exposed through getActivity and read by getFragments.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.HashSet;

import so.plotline.insights.Helpers.DebugHelper;

public class ActivityCallback implements Application.ActivityLifecycleCallbacks {

    // TODO: Potential memory leak. Figure out fix.
    public Activity activity;

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override public void onActivityStarted(Activity activity) {}

    @Override public void onActivityResumed(Activity activity) {
        trackActivityResume(activity);
    }

    /**
     * A NATIVE framework tracks the activity's class name behind "a:", as the web bridge keys it.
     * Otherwise the page set by the host framework is tracked, and nothing when that page is empty.
     */
    public void trackActivityResume(Activity activity) {
        // Kept until the next resume; getActivity and getFragments read it.
        this.activity = activity;

        if (Plotline.getInstance().getFramework().equals("NATIVE")) {
            Plotline.trackPage("a:" + activity.getLocalClassName());
        } else if (!Plotline.getInstance().getCurrentPage().isEmpty()){
            Plotline.trackPage(Plotline.getInstance().getCurrentPage());
        }

        FlowPresenter.showFloatingButton(activity);
        DebugHelper.log("Activity onResume:" + activity.getLocalClassName());

        if(activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            fragmentActivity.getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (FlowPresenter.getInstance().presenter != null
                            && FlowPresenter.getInstance().presenter.isShowing()) {
                        FlowPresenter.getInstance().presenter
                                .onAction(FlowPresenter.getCurrentStudyId(), null, null, null, null, true, false);
                    }
                    setEnabled(false); // This is to make the normal back flow work
                    // Without the setEnabled(false) above, this dispatch would reach this same
                    // callback again instead of the default back handling.
                    fragmentActivity.onBackPressed();

                    // Re-enable this callback shortly afterwards.
                    new Handler().postDelayed(() -> {
                        // Runs 200 ms later on the looper of the thread that handled the back
                        // press, so a second press within that window takes the default path
                        // without the presenter check.
                        try {
                            setEnabled(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, 200);
                }
            });
        }
    }

    public Activity getActivity() {
        return this.activity;
    }

    @Override public void onActivityPaused(Activity activity) {
        // A showing presenter gets the same onAction call the back handler sends, so leaving the
        // foreground is handled like a back press.
        if (FlowPresenter.getInstance().presenter != null
                && FlowPresenter.getInstance().presenter.isShowing()) {
            FlowPresenter.getInstance().presenter
                    .onAction(FlowPresenter.getCurrentStudyId(), null, null, null, null, true, false);
        }
        // The search task is only flagged as stopped; Plotline still holds the reference.
        if (Plotline.getInstance().getElementSearchTask() != null) {
            Plotline.getInstance().getElementSearchTask().setStopped(true);
        }
    }

    @Override public void onActivityStopped(Activity activity) {

    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override public void onActivityDestroyed(Activity activity) {}

    /**
     * Builds a new set on each call, empty when no activity is remembered or it is not a
     * FragmentActivity; only fragments held directly by the support fragment manager are included,
     * not their child fragments.
     */
    public HashSet<Fragment> getFragments() {
        HashSet<Fragment> allFragments = new HashSet<>();
        if (activity != null && activity instanceof FragmentActivity) {
            allFragments.addAll(((FragmentActivity) activity).getSupportFragmentManager().getFragments());
        }
        return allFragments;
    }
}
