/*
 * Watches one page while the user stays on it. On each pass it looks for the views that the page's
 * flows are anchored to, then shows the flows whose views appear. Each pass of inspectPage either
 * ends the loop or posts the next pass through scheduleInspection, after Plotline's search
 * interval, on the main looper. The usual repost comes from the areViewsPresent callback. The
 * scroll listener only stamps lastScrollTime, which lets a pass skip searching while the page
 * moves, and shownSearchIds remembers found elements so later passes stop searching for them.
 */
package so.plotline.insights.Tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

import so.plotline.insights.ActivityContextHelper;
import so.plotline.insights.FlowPresenter;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewsPresenceListener;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.FlowManager;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Plotline;

public class PageInspectTask {
    /**
     * Kept in a field so the same listener instance can later be removed.
     */
    public ViewTreeObserver.OnScrollChangedListener scrollListener;
    /** The activity whose view tree holds scrollListener, so the listener is removed from it. */
    private Activity listeningActivity;
    /**
     * Read only at the start of a pass; setting it ends the loop on the next pass rather than
     * cancelling one already posted.
     */
    public boolean stopped = false;
    public String pageName;
    public long lastScrollTime = 0;
    /**
     * Only grows here, so an element counts as shown for as long as this task lives.
     */
    public HashSet<String> shownSearchIds = new HashSet<>();
    public PageInspectTask(String pageName) {
        this.pageName = pageName;

        // Create OnScrollChangedListener and store it in a variable
        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                onScrolled();
            }
        };
        Activity presentActivity = Plotline.getInstance().getResumedActivity();
        // With no resumed activity, no listener is registered and lastScrollTime stays 0, so the
        // scroll pause check always passes.
        if(presentActivity!=null){
            presentActivity.getWindow().getDecorView().getViewTreeObserver().addOnScrollChangedListener(scrollListener);
            listeningActivity = presentActivity;
        }
    }

    private void removeScrollListener() {
        if (listeningActivity != null) {
            // Removes the listener from the activity it was added to, even if another activity is
            // resumed now; does nothing if none was captured.
            listeningActivity.getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }
    }

    public void scheduleInspection(Context activityContext) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable schedule = () -> {
            inspectPage(activityContext);
        };
        // Each call posts exactly one further pass, so the loop continues only while each pass
        // makes one such call.
        handler.postDelayed(schedule, Plotline.getInstance().getSearchIntervalMillis());
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }
    public void onScrolled() {
        lastScrollTime = System.currentTimeMillis();
        DebugHelper.log("Scrolled");
    }
    public void inspectPage(Context activityContext) {
        if (!Plotline.getInstance().getInitialized()) {
            // Plotline is not initialized yet; schedule the next inspection to check again later
            scheduleInspection(activityContext);
            return;
        }

        if (!Plotline.getInstance().getShouldEnableFlows()) {
            // Flows are disabled; stop further inspections entirely
            removeScrollListener();
            return;
        }

        String currentPage = Plotline.getInstance().getCurrentPage();
        Activity presentActivity = Plotline.getInstance().getResumedActivity();
        HashSet<Fragment> fragments = Plotline.getInstance().getCurrentFragments();

        DebugHelper.log("Inspect Page: " + currentPage);

        // Each of these returns ends the loop for good, since nothing reposts.
        if (currentPage == null || presentActivity == null || fragments == null) {
            // Critical data is missing; we cannot proceed with any flows
            removeScrollListener();
            return;
        }

        // On a different page nothing is rescheduled, so the task ends, and stops listening, once
        // the user leaves pageName.
        if (!currentPage.equals(pageName)) {
            removeScrollListener();
        } else {
            if (stopped) {
                // If stopped, remove the scroll listener and do not reschedule
                try {
                    removeScrollListener();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                FlowManager flowStore = Plotline.getInstance().getFlowStore();
                ArrayList<ElementSearchObject> elementSearches = new ArrayList<>();

                // Searching waits until scrolling has been still for over 500 ms. With
                // lastScrollTime at 10,000 ms, a pass at 10,300 ms (300 ms) skips the search and
                // one at 10,600 ms (600 ms) runs it. A skipped pass still calls areViewsPresent
                // with an empty list, whose callback reposts.
                if (!Plotline.getInstance().getStudyShown() && System.currentTimeMillis() - lastScrollTime > 500) {
                    FlowStep flowStep = flowStore.getCurrentStep();

                    // A step with no trigger events and a type outside ANCHORED_STEP_TYPES has no
                    // view to wait for, so it is offered for display directly.
                    if (flowStep != null && flowStep.triggerEvents.size() == 0 && !FlowStep.ANCHORED_STEP_TYPES.contains(flowStep.stepType)) {
                        // The current step is not anchored to an element; try showing it and inspect again later
                        Plotline.getInstance().getFlowStore().showIfAllowed(activityContext, null);
                        scheduleInspection(activityContext);
                        return;
                    }

                    // The current step is searched for only when this page triggers it and it is
                    // anchored; marking it active lets the callback tell it apart from flow entry
                    // points.
                    if (flowStep != null && flowStep.triggerEvents.contains(currentPage) && FlowStep.ANCHORED_STEP_TYPES.contains(flowStep.stepType)) {
                        ElementSearchObject activeElement = new ElementSearchObject(flowStep.stepId, currentPage, flowStep.clientFragmentId, flowStep.clientElementId, flowStep.marginFilter);
                        activeElement.setActiveFlow(true);
                        elementSearches.add(activeElement);
                    }

                    Set<String> flowsForEvent = new HashSet<>();
                    if (flowStore.eventToFlowIds.containsKey(currentPage)) {
                        flowsForEvent = flowStore.eventToFlowIds.get(currentPage);
                    }

                    if (flowsForEvent != null && flowsForEvent.size() > 0) {
                        for (String flowId : flowsForEvent) {
                            Flow flow = flowStore.flowsById.get(flowId);
                            // PAGE flows are left out of the element search.
                            if (flow != null && !flow.flowType.equals("PAGE")) {
                                ElementSearchObject searchObject = new ElementSearchObject(flow.id, currentPage, flow.clientFragmentId, flow.clientElementId, flow.marginFilter);
                                // Elements found in an earlier pass are skipped, so each entry
                                // point is searched for only until it is first found and shown.
                                if (!shownSearchIds.contains(searchObject.getSearchId())) {
                                    elementSearches.add(searchObject);
                                }
                            }
                        }
                    }
                } else if (Plotline.getInstance().getStudyShown()) {
                    // While a study is on screen, this branch checks that its anchor view has not
                    // moved.
                    FlowStep flowStep = FlowPresenter.getInstance().currentStudy;

                    if (flowStep != null && FlowStep.ANCHORED_STEP_TYPES.contains(flowStep.stepType)) {
                        PlotlineInternal.getInstance().getPositionCallback().getViewPosition(Plotline.getInstance().getResumedActivity(), flowStep.clientFragmentId, flowStep.clientElementId, position -> {
                            try {
                                RectF expectedPosition = FlowPresenter.getInstance().lastViewRect;
                                if (expectedPosition != null) {
                                    // The view's rect is grown by the step's layout offsets and
                                    // compared with FlowPresenter's lastViewRect; a missing view
                                    // or any difference dismisses the step.
                                    RectF currentPosition = (position != null) ? position.inflateRect(flowStep.layout.offsetX, flowStep.layout.offsetY) : null;
                                    if (currentPosition == null || !currentPosition.equals(expectedPosition)) {
                                        DebugHelper.log("FlowStep out of place, dismissing");
                                        if (FlowPresenter.getInstance().presenter.isShowing()) {
                                            FlowPresenter.getInstance().presenter.onAction(flowStep.stepId, null, null, null, null, true, false);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                }

                // While a study is shown, the pass ends here, so no element search or eligibility
                // check runs until the study is dismissed.
                if (Plotline.getInstance().getStudyShown()) {
                    // A StudyLayout is shown; reschedule the inspection and wait for it to be dismissed
                    scheduleInspection(activityContext);
                    return;
                }

                if (elementSearches.size() > 0) {
                    JSONArray elementsArray = new JSONArray();
                    for (ElementSearchObject elementSearch : elementSearches) {
                        elementsArray.put(elementSearch.clientElementId + "," + elementSearch.clientFragmentId);
                    }
                    DebugHelper.log("Inspect Element:" + elementsArray.toString());
                }

                // Attempt to check if views are present only if we have valid data
                PlotlineInternal.getInstance().getPositionCallback().areViewsPresent(presentActivity, elementSearches, new PlotlineViewsPresenceListener() {
                    @Override
                    public void onViewsPresent(List<ElementSearchObject> elementsFound) {
                        List<Campaign> campaignsToShow = new ArrayList<>();
                        for (Map.Entry<String, Flow> entry : flowStore.flowsById.entrySet()) {
                            Flow flow = entry.getValue();
                            // PAGE flows with no trigger events and a journey id are candidates on
                            // every pass, whether or not any element was found.
                            if (flow != null && flow.flowType.equals("PAGE") && flow.triggerEvents.size() == 0 && flow.journeyId != null) {
                                campaignsToShow.add(flow);
                            }
                        }

                        boolean checkIfAllowedToShow = false;
                        for (ElementSearchObject elementSearch : elementsFound) {
                            // A found active step skips the eligibility check: it is marked shown
                            // and handed to showIfAllowed. Found entry points are not marked, so
                            // later passes search for them again.
                            if (elementSearch.getActiveFlow()) {
                                shownSearchIds.add(elementSearch.getSearchId());
                                checkIfAllowedToShow = true;
                            } else {
                                Flow flowElement = Plotline.getInstance().getFlowStore().flowsById.get(elementSearch.flowId);
                                if (flowElement != null) {
                                    campaignsToShow.add(flowElement);
                                }
                            }
                        }

                        if (checkIfAllowedToShow) {
                            Plotline.getInstance().getFlowStore().showIfAllowed(activityContext, null);
                        } else if (campaignsToShow.size() > 0) {
                            DebugHelper.log("Eligibility check start with " + campaignsToShow.size() + " campaigns");
                            Campaign.startAsync(campaignsToShow, (activeCampaigns, inactiveCampaigns) -> {
                                if (activeCampaigns.size() == 0) {
                                    return;
                                }

                                try {
                                    List<String> flowIdsToShow = new ArrayList<>();
                                    for (Campaign activeCampaign : activeCampaigns) {
                                        // Only active FLOW campaigns whose flow is an ELEMENT flow
                                        // are marked shown, through every found search object with
                                        // that flow id.
                                        if (activeCampaign.type.equals("FLOW")) {
                                            Flow flow = Plotline.getInstance().getFlowStore().flowsById.get(activeCampaign.id);
                                            if (flow != null && flow.flowType.equals("ELEMENT")) {
                                                flowIdsToShow.add(flow.id);
                                            }
                                        }
                                    }

                                    for (ElementSearchObject elementSearch : elementsFound) {
                                        if (flowIdsToShow.contains(elementSearch.flowId)) {
                                            shownSearchIds.add(elementSearch.getSearchId());
                                        }
                                    }

                                    // All active campaigns, of any type, are passed on for
                                    // presentation, not only the element flows marked above.
                                    ActivityContextHelper.presentCampaigns(activeCampaigns, null, null, null, activityContext);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        }

                        // The next pass is posted as soon as the views are known, without waiting
                        // for the eligibility check to finish.
                        scheduleInspection(activityContext);
                        if (elementsFound.size() > 0) {
                            JSONArray foundArray = new JSONArray();
                            for (ElementSearchObject elementSearch : elementsFound) {
                                foundArray.put(elementSearch.clientElementId + "," + elementSearch.clientFragmentId);
                            }
                            DebugHelper.log("Elements Found:" + foundArray.toString());
                        }
                    }
                });
            }
        }
    }


}
