/*
 * Shows one flow step at a time and routes the actions taken on it. showStudy sets a study-shown
 * flag, waits the step's delay, preloads assets and calls presentStudy. presentStudy builds an
 * ActionListener, then either asks the position callback to locate the anchor
 * (ViewPositionHandler) or builds a centred dialog itself, and hands the resulting Overlay to
 * ShowStudyCallback. The singleton holds the current step, its overlay, the auto-dismiss timer and
 * the last anchor rect shared by these paths. Test users also get a floating button that captures
 * a screenshot with element positions.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.fragment.NavHostFragment;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.BottomSheetViews.PlotlineBottomSheet;
import so.plotline.insights.FlowViews.FlowDialog;
import so.plotline.insights.FlowViews.FullPageDialog.FullPageDialog;
import so.plotline.insights.FlowViews.InlineMediaPlayer;
import so.plotline.insights.FlowViews.PipDialog;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.FlowViews.TooltipViews.TooltipView;
import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.AssetPreloader;
import so.plotline.insights.Modal.FloatingButton;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Tasks.DelayedRunTask;
import so.plotline.insights.Tasks.ScreenshotTask;

public class FlowPresenter {
    /**
     * Created lazily by getInstance and never reset here, so every caller shares the same
     * presenter state.
     */
    public static FlowPresenter mInstance = null;

    /**
     * Overlay on screen for the current step: set by ShowStudyCallback, set to null by
     * ShowStudyRunnable when showing fails, and used by the action listener and the auto-dismiss
     * timer.
     */
    public Overlay presenter = null;
    /**
     * Auto-dismiss task started when the step has a positive dismissAfter; cancelled as soon as
     * any action for the current step arrives.
     */
    public DelayedRunTask timerTask = null;
    /**
     * Step most recently passed to presentStudy; actions whose step id differs from it are ignored
     * by the action listener.
     */
    public FlowStep currentStudy = null;
    /**
     * Reset to null at each showStudy and set by ViewPositionHandler to the anchored target's rect
     * once it is on screen.
     */
    public RectF lastViewRect = null;

    // Used for debug-mode floating button position change.
    public float overrideX = 0, overrideY = 0;

    /**
     * onFinished is sent by end effects and when an anchor is off screen, onSkip carries the
     * target step id of a SKIP effect, and onCallback fires once the overlay is shown.
     */
    public interface FlowStepCallback {
        void onFinished(String stepId);
        void onSkip(String stepId, String targetStepId);
        void onCallback(String stepId);
    }

    public interface UrlCallback {
        void onUrl(String url);
    }

    /**
     * Returns an empty string rather than null when no step is stored, so callers can compare with
     * equals directly.
     */
    public static String getCurrentStudyId() {
        FlowPresenter p = FlowPresenter.getInstance();
        if (p.currentStudy != null && p.currentStudy.stepId != null) {
            return p.currentStudy.stepId;
        }
        return "";
    }

    public static FlowPresenter getInstance() {
        if (mInstance == null) {
            mInstance = new FlowPresenter();
        }
        return mInstance;
    }

    /**
     * A null type with confirmed true means no element action was given, and the listener falls
     * back to the step's layout onAction effect.
     */
    public interface ActionListener {
        void onAction(String stepId, String elementId, String type, String destination, String taskKey, boolean shouldDismiss, boolean confirmed);
    }

    /**
     * Common face for the dialog, tooltip, coachmark and badge views, so the show, dismiss and
     * timer code need not know the step type.
     */
    public interface Overlay {
        void show();

        void dismiss();

        boolean isShowing();

        void onAction(String stepId, String elementId, String type, String destination, String taskKey, boolean shouldDismiss, boolean confirmed);
    }


    /**
     * Receives a null overlay whenever nothing can be shown; ShowStudyCallback then clears the
     * study-shown flag.
     */
    public interface PresenterCallback {
        void onPresenterReady(Overlay overlay, InlineMediaPlayer player);
    }


    /**
     * Only one study may be pending or shown: the flag set here is cleared when no overlay is
     * built, after any action on the current step, or when showing throws. The step's delay is
     * applied by DelayedRunTask on the thread pool before assets load.
     */
    public static void showStudy(final Activity context, final FlowStep flowStep, final FlowStepCallback callback) {
        if (Plotline.getInstance().getStudyShown()) {
            return;
        }
        Plotline.getInstance().setStudyShown(true);
        FlowPresenter.getInstance().lastViewRect = null;

        // Delay showing the study by the delay amount.
        new DelayedRunTask(() -> {
            // Preload all the assets and only show the study after loading completed.
            AssetPreloader.preloadAssets(context, flowStep, () -> {
                // When the given activity is a FragmentActivity that is not resumed and the
                // framework is NATIVE, the resumed activity is used instead if one is known; any
                // other activity is used as given.
                Activity baseActivity = context;
                if (context instanceof FragmentActivity) {
                    FragmentActivity a = (FragmentActivity) context;
                    if (a.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED &&
                            Plotline.getInstance().getFramework().equals("NATIVE")) {
                        if (Plotline.getInstance().getResumedActivity() != null) {
                            baseActivity = Plotline.getInstance().getResumedActivity();
                        }
                    }
                }

                // ShowStudyCallback shows whatever overlay presentStudy produces, or releases the
                // flag if there is none.
                presentStudy(baseActivity, flowStep, callback, new ShowStudyCallback(callback, flowStep));

            });
        }, flowStep.delay).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Called from the floating button's move callback, so the position survives across buttons
     * created later in the session.
     */
    public void setOverridePosition(float x, float y) {
        overrideX = x;
        overrideY = y;
    }

    /**
     * Strips one leading "a:" prefix for display, so "a:HomeFragment" becomes "HomeFragment" while
     * "b:x" is returned unchanged; null becomes "".
     */
    public static String onUrl(String url) {
        if (url == null) { return ""; }
        if (url.startsWith("a:")) {
            url = url.substring(2);
        }
        return url;
    }
    /**
     * Show the floating button to let user click on things.
     */
    public static void showFloatingButton(final Activity activity) {
        // The debug button is only added for test users.
        if (!Plotline.getInstance().getIsTestUser()) {
            return;
        }
        final FloatingButton floatingButton;

        {
            // Removing an earlier button first keeps at most one button in this activity when the
            // method is called again.
            FloatingButton lastVisibleButton = activity.findViewById(R.id.plotlinefloatingbutton);
            if (lastVisibleButton != null) {
                ((ViewGroup) lastVisibleButton.getParent()).removeView(lastVisibleButton);
            }

            // The move callback stores the new position in the singleton so later buttons open
            // where the tester left them.
            floatingButton = new FloatingButton(activity, (x, y) -> {
                FlowPresenter.getInstance().setOverridePosition(x, y);
            });
            final ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            floatingButton.setId(R.id.plotlinefloatingbutton);

            // The button is hidden so it does not appear in the screenshot; after a short
            // DelayedRunTask the screenshot is taken, element positions are gathered, and
            // ScreenshotTask is given a runnable that makes the button visible again.
            floatingButton.setOnClickListener(view -> {
                floatingButton.setVisibility(View.INVISIBLE);
                new DelayedRunTask(() -> {
                    PlotlineInternal.getInstance().getScreenshotCallback().onScreenshot(activity, (bitmap) -> {
                        PlotlineInternal.getInstance().getPositionCallback().getAllElements(activity, new PlotlineScreenshotPositionsCompleteListener() {
                            @Override
                            public void onPositionsReady(JSONArray allViews) {
                                ScreenshotTask task = new ScreenshotTask(activity, () -> {
                                    floatingButton.setVisibility(View.VISIBLE);
                                }, bitmap, allViews);
                                task.execute();
                            }
                        });
                    });
                }, 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            });

            // The label starts with the current page and is then kept up to date through the page
            // listener.
            TextView currentScreen = floatingButton.findViewById(R.id.plotlinefloatingbutton_screen_name);
            currentScreen.setText(onUrl(Plotline.getInstance().getCurrentPage()));
            Plotline.getInstance().setCurrentPageListener(url -> {
                currentScreen.setText(onUrl(url));
            });

            activity.addContentView(floatingButton, containerParams);

            // Initial position of the floating button.
            floatingButton.post(() -> {
                // Posted so the button has been laid out and its width is known. Example: a 1080
                // by 2000 window with a 160 px button gives x = (1080 - 160) / 2 = 460 and y =
                // 2000 - 160 = 1840, which is the bottom centre.
                int windowHeight = ViewUtils.getWindowHeight(activity);
                int windowWidth = ViewUtils.getWindowWidth(activity);
                int buttonSize = floatingButton.getWidth();

                final int initialX = (windowWidth - buttonSize) / 2;
                final int initialY = windowHeight - buttonSize;

                // If developer has moved the button in this session, respect it.
                final int newX = FlowPresenter.getInstance().overrideX != 0
                        ? (int) FlowPresenter.getInstance().overrideX : initialX;
                final int newY = FlowPresenter.getInstance().overrideY != 0
                        ? (int) FlowPresenter.getInstance().overrideY : initialY;

                floatingButton.setX(newX);
                floatingButton.setY(newY);
            });
        }
    }

    /**
     * Returns null when the activity is null or no match is found. With a screen name on NATIVE,
     * it searches the visible fragments; in every other case it searches the whole content view.
     */
    public static View findViewForScreen(final Activity currentActivity, String screenName, String identifier) {
        if (currentActivity == null) {
            return null;
        }


        View view = null;
        // Native look
        if (!screenName.equals("") && Plotline.getInstance().getFramework().equals("NATIVE")) {
            try {
                // The loop does not stop at the first match, so a later matching fragment
                // overrides an earlier one.
                for (Fragment fragment : Plotline.getInstance().getCurrentFragments()) {
                    // Try to get to the navigation fragment if we are inside a navhost.
                    if (fragment instanceof NavHostFragment &&
                            !screenName.equals("NavHostFragment")) {
                        fragment = ((NavHostFragment) fragment).getChildFragmentManager().getPrimaryNavigationFragment();
                    }

                    // A fragment matches by class simple name and must be visible and have a view
                    // to search in.
                    if (fragment != null && fragment.getClass().getSimpleName().equals(screenName)
                            && fragment.isVisible()
                            && fragment.getView() != null) {
                        view = so.plotline.insights.Helpers.ViewUtils.findViewByIdentifier(currentActivity, fragment.getView(), identifier);
                    }
                }
            } catch (Exception e) {
                // Any exception while walking the fragments is printed, and the view found so far
                // is returned.
                e.printStackTrace();
            }
        } else {
            view = so.plotline.insights.Helpers.ViewUtils.findViewByIdentifier(currentActivity, currentActivity.findViewById(android.R.id.content), identifier);
        }
        return view;
    }

    /**
     * Runs an action's effect (callback, end, skip, redirect, identify, track, copy) for the step;
     * flows and widgets share it. The callback may be null.
     */
    public static void runEffect(Context context, FlowStep flowStep, FlowStepCallback callback, String action, String destination, String taskKey) {
        switch (action) {
            // CALLBACKANDEND finishes the step and then falls through to run the CALLBACK part as
            // well.
            case "CALLBACKANDEND":
                if (callback != null) {
                    callback.onFinished(flowStep.stepId);
                }
            case "CALLBACK":
                // Runs only for the ANDROID platform. The destination is a JSON object whose
                // values are read as strings, for example {"screen":"cart"} becomes the map screen
                // to cart, and it is passed to the redirect listener. With no listener set,
                // nothing happens, and a parse failure is printed and ignored.
                if (destination != null && taskKey.equals("ANDROID")) {
                    try {
                        JSONObject objDestination = new JSONObject(destination);
                        if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                            HashMap<String, String> redirectMapDestination = new HashMap<>();
                            Iterator<String> iter = objDestination.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                redirectMapDestination.put(key, objDestination.getString(key));
                            }
                            Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(redirectMapDestination);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "END":
                if (callback != null) {
                    callback.onFinished(flowStep.stepId);
                }
                break;
            case "SKIP":
                // SKIP needs a non-empty destination, which is passed on as the id of the step to
                // skip to.
                if (destination != null && !destination.equals("")) {
                    if (callback != null) {
                        callback.onSkip(flowStep.stepId, destination);
                    }
                }
                break;
            // REDIRECTANDEND finishes the step and then falls through to the REDIRECT part.
            case "REDIRECTANDEND":
                if (callback != null) {
                    callback.onFinished(flowStep.stepId);
                }
            case "REDIRECT":
                if (destination != null && taskKey.equals("ANDROID")) {
                    try {
                        // A registered URL listener takes the destination instead of the app
                        // opening it. Otherwise an ACTION_VIEW intent is started, and a failure
                        // such as no app being able to handle the URI is caught and printed.
                        if (Plotline.getInstance().getPlotlineRedirectUrlListener() != null) {
                            Plotline.getInstance().getPlotlineRedirectUrlListener().onPlotlineRedirectUrl(destination);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(destination));
                            context.startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "IDENTIFY_USER":
                if (destination != null) {
                    try {
                        // The destination must parse as a JSON object of user attributes; if it
                        // does not, nothing is identified.
                        Plotline.identify(new JSONObject(destination));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "TRACK_EVENT":
                if (destination != null) {
                    try {
                        JSONObject taskObj = new JSONObject(destination);
                        // eventName is required, so without it the exception is caught and no
                        // event is tracked; properties are optional and default to an empty
                        // object.
                        String eventName = taskObj.getString("eventName");
                        JSONObject properties = new JSONObject();
                        if (taskObj.has("properties")) {
                            properties = taskObj.getJSONObject("properties");
                        }
                        Plotline.track(eventName, properties);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "COPY_TEXT":
                if (destination != null) {
                    try {
                        JSONObject taskObj = new JSONObject(destination);
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The text is copied before copyToast is read, so a missing copyToast
                        // still copies the text but shows no toast.
                        ClipData clip = ClipData.newPlainText("Plotline", taskObj.getString("copyText"));
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(context, taskObj.getString("copyToast"),
                                Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Builds the step's media player and action listener, stores the step as current, then
     * produces an overlay. Anchored types go through the position callback; centred types are
     * built here, and each case calls presenterCallback, with null when its view could not be
     * created.
     */
    public static void presentStudy(Activity context, FlowStep flowStep, FlowStepCallback callback, PresenterCallback presenterCallback) {
        final InlineMediaPlayer player = new InlineMediaPlayer(context, flowStep);
        // Actions are handled only while their step id equals the current step, so a stale overlay
        // cannot affect a newer step. currentStudy is assigned right after this listener is built,
        // before any view exists.
        final ActionListener actionListener = new ActionListener() {
            @Override
            public void onAction(String stepId, String elementId, String type, String destination, String taskKey, boolean shouldDismiss, boolean confirmed) {
                if (stepId.equals(FlowPresenter.getCurrentStudyId())) {
                    // Got action from the current study. cancel delayed dismiss
                    if (FlowPresenter.getInstance().timerTask != null) {
                        FlowPresenter.getInstance().timerTask.cancel(true);
                    }
                    // Get rid of the overlay.
                    if (FlowPresenter.getInstance().presenter != null && shouldDismiss) {
                        try {
                            FlowPresenter.getInstance().presenter.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Stop the player if there is one running.
                    if (confirmed || shouldDismiss) {
                        // An action that is neither confirmed nor dismissing leaves the media
                        // playing.
                        if (player.playing) {
                            player.stop();
                        }
                    }

                    String flowId = Plotline.getInstance().getFlowStore().currentFlowId;
                    String flowStepId = flowStep.stepId;
                    String journeyId = Plotline.getInstance().getFlowStore().currentJourneyId;

                    String action = type;
                    // Untyped confirmed actions, such as the auto-dismiss timer and the coachmark
                    // end events, take their effect, platform and target from the step's layout
                    // onAction.
                    if (type == null && confirmed) {
                        action = flowStep.layout.onAction.effect;
                        taskKey = flowStep.layout.onAction.platform;
                        destination = flowStep.layout.onAction.target;
                    }

                    if (action != null) {
                        runEffect(context, flowStep, callback, action, destination, taskKey);
                    }
                    // The flag is cleared for any handled action, even when shouldDismiss is false
                    // and the overlay stays on screen.
                    Plotline.getInstance().setStudyShown(false);
                    // Track activity only if the action came with a type.
                    if (type != null) {
                        // Only typed actions are logged; the final flag is true for the three END
                        // kinds. The default actions chosen above are never logged.
                        ApiRequests.saveFlowAction(flowId, flowStepId, journeyId, "click", elementId, type.equals("END") || type.equals("REDIRECTANDEND") || type.equals("CALLBACKANDEND"));
                    }
                }
            }
        };

        // Store current study.
        FlowPresenter.getInstance().currentStudy = flowStep;

        // Anchored views need the position of their target view.
        if (FlowStep.ANCHORED_STEP_TYPES.contains(flowStep.stepType)) {
            // Get positions
            PlotlineInternal.getInstance().getPositionCallback().getViewPosition(context,
                    flowStep.clientFragmentId, flowStep.clientElementId, new ViewPositionHandler(
                            presenterCallback, player, flowStep, context, callback, actionListener));
        } else { // Center of screen views.
            // Each centred type returns early with a null overlay and a null player when its view
            // cannot be created.
            switch (flowStep.stepType) {
                case "FLOATER":
                    // Make the flow popup
                    FlowDialog flowDialog = FlowDialog.create(context, flowStep, actionListener);
                    if (flowDialog == null) {
                        presenterCallback.onPresenterReady(null, null);
                        return;
                    }

                    // The wrapper forwards onAction to the same listener, so the timer's dismiss
                    // action takes the same path as a click. An exception from dismiss is printed
                    // rather than thrown.
                    presenterCallback.onPresenterReady(new Overlay() {
                        @Override
                        public void show() {
                            flowDialog.show();
                        }

                        @Override
                        public void dismiss() {
                            try {
                                flowDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public boolean isShowing() {
                            return flowDialog.isShowing();
                        }

                        @Override
                        public void onAction(String stepId, String elementId, String type, String destination, String taskKey, boolean shouldDismiss, boolean confirmed) {
                            if (actionListener != null) {
                                actionListener.onAction(stepId, elementId, type, destination, taskKey, shouldDismiss, confirmed);
                            }
                        }
                    }, player);
                    break;

                case "MODAL":
                    // A 2 by 2 px rect at the window centre is used as both the target and the
                    // view rect, so the tooltip is drawn centred. For a 1080 by 1920 window it is
                    // (539, 959, 541, 961).
                    RectF position = new RectF(
                            ViewUtils.getWindowWidth(context)/2 - 1,
                            ViewUtils.getWindowHeight(context)/2 - 1,
                            ViewUtils.getWindowWidth(context)/2 + 1,
                            ViewUtils.getWindowHeight(context)/2 + 1);

                    TooltipView tooltip = new TooltipView.TooltipBuilder(context).setFlowStep(
                            flowStep).setTargetRect(
                                    position).setViewRect(
                                            position).setActionListener(actionListener).build();
                    // TooltipView is itself an Overlay, so it is handed over without a wrapper.
                    presenterCallback.onPresenterReady(tooltip, player);
                    break;

                case "PIPVIDEO":
                    PipDialog pipDialog = PipDialog.create(context, actionListener, flowStep);
                    if (pipDialog == null) {
                        presenterCallback.onPresenterReady(null, null);
                        return;
                    }
                    presenterCallback.onPresenterReady(new Overlay() {
                        @Override
                        public void show() {
                            pipDialog.show();
                        }

                        @Override
                        public void dismiss() {
                            try {
                                pipDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public boolean isShowing() {
                            return pipDialog != null && pipDialog.isShowing();
                        }

                        @Override
                        public void onAction(String stepId, String elementId, String type, String destination, String taskKey, boolean shouldDismiss, boolean confirmed) {
                            if (actionListener != null) {
                                actionListener.onAction(stepId, elementId, type, destination, taskKey, shouldDismiss, confirmed);
                            }
                        }
                    }, player);
                    break;
                case "BOTTOMSHEET":
                    PlotlineBottomSheet bottomSheet = PlotlineBottomSheet.create(context, flowStep, actionListener);
                    if (bottomSheet == null) {
                        presenterCallback.onPresenterReady(null, null);
                        return;
                    }
                    presenterCallback.onPresenterReady(new Overlay() {
                        @Override
                        public void show() {
                            bottomSheet.show();
                        }

                        @Override
                        public void dismiss() {
                            try {
                                bottomSheet.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public boolean isShowing() {
                            return bottomSheet != null && bottomSheet.isShowing();
                        }

                        @Override
                        public void onAction(String stepId, String elementId, String type, String destination, String taskKey, boolean shouldDismiss, boolean confirmed) {
                            if (actionListener != null) {
                                actionListener.onAction(stepId, elementId, type, destination, taskKey, shouldDismiss, confirmed);
                            }
                        }
                    }, player);
                    break;

                case "FULLPAGEMODAL":
                    FullPageDialog d = FullPageDialog.show(context, flowStep, actionListener);
                    if (d == null) {
                        presenterCallback.onPresenterReady(null, null);
                        return;
                    }
                    presenterCallback.onPresenterReady(new Overlay() {
                        @Override
                        public void show() {
                            d.show();
                        }

                        @Override
                        public void dismiss() {
                            try {
                                d.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public boolean isShowing() {
                            return d != null && d.isShowing();
                        }

                        @Override
                        public void onAction(String stepId, String elementId, String type, String destination, String taskKey, boolean shouldDismiss, boolean confirmed) {
                            if (actionListener != null) {
                                actionListener.onAction(stepId, elementId, type, destination, taskKey, shouldDismiss, confirmed);
                            }
                        }
                    }, player);
                    break;
            }
        }
    }
}
