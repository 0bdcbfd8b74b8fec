/*
 * Keeps loaded flows indexed by id and by trigger event, and steps through the steps of one flow
 * at a time. loadFlows fills the two indexes, and loadSteps replaces the step list. showIfAllowed
 * decides from triggered events or the current page whether the current step may appear. showStep
 * advances the index and passes the step to FlowPresenter, whose callbacks clear the steps, log a
 * show action or jump to another step. The step list, the step index and the current flow and
 * journey ids are state shared by these methods and callbacks.
 */
package so.plotline.insights.Models;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

import so.plotline.insights.ActivityContextHelper;
import so.plotline.insights.FlowPresenter;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.DecisionTask;

public class FlowManager {
  public Map<String, Flow> flowsById = new ConcurrentHashMap<>();
  /**
   * Maps an event name to the ids of the flows it triggers. loadFlows fills it and removeFlow
   * trims it.
   */
  public Map<String, Set<String>> eventToFlowIds = new HashMap<>();
  public ArrayList<FlowStep> steps = new ArrayList<>();
  /**
   * Index of the next step to show. It equals steps.size() once every step has been taken.
   */
  public Integer currentStepIndex = 0;
  /**
   * Together with currentJourneyId, this names the flow whose steps are loaded. Both are sent with
   * each show action, and loadSteps uses this one to recognise a repeat call.
   */
  public String currentFlowId = "";
  public String currentJourneyId = "";

  public void clearSteps() {
    steps.clear();
    currentStepIndex = 0;
  }

  /**
   * Returns null instead of throwing once the index has run past the list. For example, with 2
   * steps and index 2 it returns null.
   */
  public FlowStep getCurrentStep() {
    if (this.steps == null || this.currentStepIndex == null)
      return null;

    if (this.steps.size() <= this.currentStepIndex)
      return null;

    return this.steps.get(this.currentStepIndex);
  }

  /**
   * Hands out the current step and advances the index by one, so each step is taken once. At the
   * end of the list it returns null and leaves the index unchanged.
   */
  public FlowStep takeNextStep() {
    FlowStep nextStep = getCurrentStep();

    if (nextStep == null)
      return null;

    this.currentStepIndex += 1;
    return nextStep;
  }

  /**
   * Unlinks the flow from each of its trigger events. The flowsById entry is removed only when the
   * flow has no trigger events; otherwise only the event links go.
   */
  public void removeFlow(String flowId) {
    if (flowId == null)
      return;
    if (!flowsById.containsKey(flowId))
      return;

    Flow flow = flowsById.get(flowId);
    if (flow == null)
      return;
    if (flow.triggerEvents == null)
      return;

    for (String triggerEvent : flow.triggerEvents) {
      // Uses flow.id rather than the argument. They match because loadFlows keys flowsById by
      // flow.id.
      if (eventToFlowIds.containsKey(triggerEvent) && eventToFlowIds.get(triggerEvent).contains(flow.id))
        eventToFlowIds.get(triggerEvent).remove(flow.id);
    }

    if (flow.triggerEvents.size() == 0) {
      flowsById.remove(flowId);
    }
  }

  // store the flows in the manager
  public void loadFlows(JSONArray flowsList) {
    // Each element is parsed on its own, so a bad entry skips only that flow.
    for (int i = 0; i < flowsList.length(); i++) {
      try {
        Flow flow = new Flow(flowsList.getJSONObject(i));
        // Flow's constructor swallows JSON errors, so a missing required key shows up here as a
        // null field or an empty id, and the entry is skipped.
        if (flow.id == null || flow.triggerEvents == null || flow.userFilters == null) {
          continue;
        }

        // Check for required fields
        if (flow.flowType == null || flow.clientElementId == null) {
          continue;
        }

        // Check if flow ID is blank
        if (flow.id.equals("")) {
          continue;
        }

        // If an id repeats, the later flow replaces the earlier one in flowsById. The earlier
        // flow's event links stay and merge into the same sets.
        flowsById.put(flow.id, flow);
        for (String event : flow.triggerEvents) {
          if (!eventToFlowIds.containsKey(event)) {
            eventToFlowIds.put(event, new HashSet<String>());
          }
          eventToFlowIds.get(event).add(flow.id);
        }

        // Decision flows are also submitted to DecisionTask once loading has indexed them.
        if (flow.flowType.equals("DECISION")) {
          DecisionTask.submitDecisionFlow(flow);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  // store the steps in the manager - does not include flow eligibility condition
  public void loadSteps(String flowId, String journeyId, JSONArray stepsList) {
    // Nothing is loaded while a study is on screen.
    if (Plotline.getInstance().getStudyShown()) {
      return;
    }

    // When unfinished steps remain for the same flow, the call is ignored, so progress through
    // the steps is kept.
    if (steps.size() > this.currentStepIndex && this.currentFlowId.equals(flowId)) {
      return;
    }
    // For example, with 3 steps of flow "A" and the index at 1, another call for "A" is ignored. A
    // call for "B", or for "A" after all 3 steps are taken, discards the list and resets the index
    // to 0.
    clearSteps();

    this.currentFlowId = flowId;
    this.currentJourneyId = journeyId;

    for (int i = 0; i < stepsList.length(); i++) {
      try {
        final FlowStep step = new FlowStep(stepsList.getJSONObject(i));
        // Steps with a missing required key or an invalid layout are dropped, so indices count
        // valid steps only.
        if (!step.isValid)
          continue;
        this.steps.add(step);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  // run checks to see if current step should be shown
  public void showIfAllowed(Context context, Set<String> triggeredEvents) {
    final Activity activity = ActivityContextHelper.getActivity(context);
    if (activity == null)
      return;

    if (Plotline.getInstance().getStudyShown()) {
      return;
    }

    FlowStep flowStep = getCurrentStep();
    // A step without trigger events that is not anchored shows at once, but only when the call
    // carries no events.
    if (flowStep != null
      && flowStep.triggerEvents.size() == 0
      && !FlowStep.ANCHORED_STEP_TYPES.contains(flowStep.stepType)
      && triggeredEvents == null
    ) {
      showStep(activity);
      return;
    }

    // Nothing shows for a null step, or for a step without triggers that did not qualify above
    // (one that is anchored, or one reached with events).
    if (flowStep == null || flowStep.triggerEvents.size() == 0) {
      return;
    }

    // When events are given, only a non-anchored step can show, and only if it shares an event
    // with them. For example, triggers {"a","b"} and events {"b"} show the step.
    if (triggeredEvents != null) {
      if (FlowStep.ANCHORED_STEP_TYPES.contains(flowStep.stepType)) return;
      Set<String> intersect = new HashSet<>(flowStep.triggerEvents);
      intersect.retainAll(triggeredEvents);
      if (!intersect.isEmpty()) {
        showStep(activity);
      }
      return;
    }

    // Anchored steps are matched against the current page name instead of events. They show only
    // after the position callback returns a non-null position for the target view.
    if (triggeredEvents == null && FlowStep.ANCHORED_STEP_TYPES.contains(flowStep.stepType)) {
      if (!flowStep.triggerEvents.contains(Plotline.getInstance().getCurrentPage())) return;
      PlotlineViewPositionCompleteListener viewPositionListener = new PlotlineViewPositionCompleteListener() {
        @Override
        public void onViewReady(ViewPosition viewPosition) {
          if (viewPosition == null) return;
          showStep(activity);
        }
      };
      PlotlineInternal.getInstance().getPositionCallback().getViewPosition(
        activity, flowStep.clientFragmentId, flowStep.clientElementId, viewPositionListener);
    }
  }

  /**
   * takeNextStep advances the index before presenting, so the callbacks below already see the
   * index past the shown step.
   */
  public void showStep(Activity activity) {
    FlowStep flowStep = takeNextStep();
    if (flowStep == null)
      return;
    DebugHelper.log("Showing Flow Step "+flowStep.stepId);
    FlowPresenter.showStudy(activity, flowStep, new FlowPresenter.FlowStepCallback() {
      @Override
      public void onFinished(String stepId) {
        // Finishing clears every step and resets the index, which ends the flow's progress.
        clearSteps();
      }

      @Override
      public void onCallback(String stepId) {
        DebugHelper.log("Shown Flow Step "+stepId);
        // The last argument is true when the shown step was the final one. For example, with 3
        // steps, showing the third leaves the index at 3, which equals the size.
        ApiRequests.saveFlowAction(currentFlowId, stepId, currentJourneyId, "show", "", steps.size() == currentStepIndex);
      }

      @Override
      public void onSkip(String currentStepId, String targetStepId) {
        // Moves the index to the first step whose id matches the target, so the next showStep
        // presents that step. If no step matches, the index is unchanged.
        for(int i=0;i<steps.size();i++){
          if (steps.get(i).stepId.equals(targetStepId)){
            currentStepIndex = i;
            return;
          }
        }
      }
    });
  }
}
