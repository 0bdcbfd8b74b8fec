/*
 * Holds decision flows and rechecks them on a timer until each one resolves. submitDecisionFlow
 * adds flows of type "DECISION" to the shared task that Plotline holds. A single-thread scheduler
 * calls evaluateDecisionFlows every intervalTime seconds; it runs the eligibility check on a
 * snapshot, then removes resolved flows and records a "yes" or "no" decision action for each. The
 * lock guards the list across callers, the scheduler thread and the check's callback.
 */
package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Plotline;

public class DecisionTask {
    public final int intervalTime;
    public final ReentrantLock lock = new ReentrantLock();
    public final ScheduledExecutorService scheduler;
    public List<Campaign> decisionFlows = new ArrayList<>();

    public DecisionTask(int intervalTime) {
        this.intervalTime = intervalTime;
        this.scheduler = Executors.newScheduledThreadPool(1);
        DebugHelper.log("DecisionTask initialized with intervalTime:"+intervalTime);
        schedulePeriodicEvaluation();
    }

    public static void submitDecisionFlow(Flow flow){
        if(Plotline.getInstance().getDecisionTask()!=null && flow.flowType!=null && flow.flowType.equals("DECISION")){
            Plotline.getInstance().getDecisionTask().addDecisionFlow(flow);
        }
    }

    public static void stopDecisionTask(){
        if(Plotline.getInstance().getDecisionTask()!=null){
            try {
                Plotline.getInstance().getDecisionTask().stopScheduler();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void addDecisionFlow(Flow flow) {
        lock.lock();
        boolean isExists = false;
        for (Campaign campaign:decisionFlows) {
            // Ids are compared under the lock, so a flow submitted twice is stored once.
            if(campaign.id.equals(flow.id)){
                isExists = true;
            }
        }
        try {
            if (flow.flowType.equals("DECISION") && !isExists) {
                DebugHelper.log("Adding Decision Flow: "+flow.id);
                decisionFlows.add(flow);
            }
        } finally {
            lock.unlock();
        }
    }

    public final void schedulePeriodicEvaluation() {
        // Scheduling starts from the constructor with intervalTime as both delay and period; with
        // 30, evaluations run at 30 s, 60 s, 90 s and so on after creation.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                DebugHelper.log("Scheduled Decision Flows: "+decisionFlows.size());
                if(!decisionFlows.isEmpty()){
                    evaluateDecisionFlows();
                }
            } catch (Exception e) {
                // Catching here keeps the periodic task alive, since an exception escaping a
                // scheduleAtFixedRate task cancels all its later runs.
                e.printStackTrace();
            }
        }, intervalTime, intervalTime, TimeUnit.SECONDS);
    }

    public final void stopScheduler() {
        scheduler.shutdown();
    }

    public void removeDecisionFlow(Campaign flow) {
        lock.lock();
        DebugHelper.log("Removing Decision Flow: "+flow.id);
        try {
            // Remove only the first entry with a matching id
            Iterator<Campaign> iterator = decisionFlows.iterator();
            while (iterator.hasNext()) {
                Campaign item = iterator.next();
                if (item.id.equals(flow.id)) {
                    decisionFlows.remove(item);
                    // Returning inside try still runs the finally block, so the lock is released.
                    // Returning right after remove also means the iterator is not advanced over
                    // the changed list.
                    return;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public void evaluateDecisionFlows() {
        lock.lock();
        List<Campaign> decisionFlowsCopy;
        try {
            // The snapshot lets the eligibility check and its callback run without holding the
            // lock, and lets the callback remove entries from decisionFlows while looping over its
            // own lists.
            decisionFlowsCopy = new ArrayList<>(decisionFlows);
        } finally {
            lock.unlock();
        }
        Campaign.startAsync(decisionFlowsCopy, (activeCampaigns, inactiveCampaigns) -> {

            for (Campaign campaign : activeCampaigns) {
                // Remove the campaign and fetch the flow
                removeDecisionFlow(campaign);
                // If the flow is no longer in the flow store, the campaign is still removed but no
                // action is sent.
                Flow flow = Plotline.getInstance().getFlowStore().flowsById.get(campaign.id);

                if (flow != null) {
                    // Save flow action with "yes"
                    ApiRequests.saveFlowAction(campaign.id, null, flow.journeyId, "decision", "yes", false);
                }
            }

            for (Campaign campaign : inactiveCampaigns) {
                Flow flow = Plotline.getInstance().getFlowStore().flowsById.get(campaign.id);

                // Flows marked shouldSendOnlyTrue, or missing from the store, stay in the list and
                // are checked again on the next run until they turn active.
                if (flow != null && !flow.shouldSendOnlyTrue) {
                    // Remove the campaign
                    removeDecisionFlow(campaign);

                    // Save flow action with "no"
                    ApiRequests.saveFlowAction(campaign.id, null, flow.journeyId, "decision", "no", false);
                }
            }
        });
    }
}
