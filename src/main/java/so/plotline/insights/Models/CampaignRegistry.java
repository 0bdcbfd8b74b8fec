/*
 * Builds two lookups from a JSON array of study definitions: each kept campaign by its id, and for
 * each trigger event the set of ids it fires. Definitions with no id, an empty id, or no trigger
 * events or user filters are skipped.
 */
package so.plotline.insights.Models;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds study campaigns by id and campaign ids by trigger event.
 */
public class CampaignRegistry {
    public Map<String, StudyCampaign> campaigns = new HashMap<>();
    public Map<String, Set<String>> campaignIdsByEvent = new HashMap<>();

    public void loadCampaigns(JSONArray jsonCampaigns) {
        for (int i=0; i<jsonCampaigns.length(); i++){
            try {
                StudyCampaign campaign = new StudyCampaign(jsonCampaigns.getJSONObject(i));
                if (campaign.id == null || campaign.triggerEvents == null || campaign.userFilters == null || campaign.id.equals(""))
                    continue;
                campaigns.put(campaign.id, campaign);
                for (String event : campaign.triggerEvents) {
                    // Creates the event's set on first use; adding an id that is already there
                    // leaves the set unchanged.
                    if (!campaignIdsByEvent.containsKey(event))
                        campaignIdsByEvent.put(event, new HashSet<String>());
                    campaignIdsByEvent.get(event).add(campaign.id);
                }
            } catch (JSONException e) {
                // An element that is not a JSON object is logged and skipped, and the loop goes
                // on.
                e.printStackTrace();
            }

        }
    }
}
