/*
 * Parses the trigger events, user filters and user attributes that every campaign shares from its
 * JSON. startAsync hands a list of campaigns to an EligibilityCheckTask, which reports back
 * through a CampaignLoadCallback. Subclasses set id and type themselves after this constructor has
 * run.
 */
package so.plotline.insights.Models;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.CampaignLoadCallback;
import so.plotline.insights.Database.EligibilityCheckTask;
import so.plotline.insights.Helpers.ViewUtils;

// Journey and Flow extend Campaign.
public class Campaign {
    public String id = "";
    public List<String> triggerEvents = new ArrayList<>();
    public List<UserFilter> userFilters;
    public List<String> userAttributes = new ArrayList<>();
    public String type = "";
    public JSONObject rawJson = null;

    /**
     * "userFilters" is required. If it is missing, getJSONArray throws, userFilters stays null and
     * "userAttributes" is never read. "triggerEvents" and "userAttributes" are optional and keep
     * their empty lists when absent.
     */
    public Campaign(JSONObject campaign){
        try {
            if(campaign.has("triggerEvents")) triggerEvents = ViewUtils.jsonToStrings(campaign.getJSONArray("triggerEvents"));
            userFilters = UserFilter.fromJsonArray(campaign.getJSONArray("userFilters"));
            if(campaign.has("userAttributes")) userAttributes = ViewUtils.jsonToStrings(campaign.getJSONArray("userAttributes"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the task on the shared thread-pool executor rather than the default serial one, so it
     * does not wait behind other AsyncTasks.
     */
    public static void startAsync(List<Campaign> campaigns, CampaignLoadCallback callback) {
        EligibilityCheckTask eligibilityCheckTask = new EligibilityCheckTask(campaigns, callback);
        eligibilityCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
