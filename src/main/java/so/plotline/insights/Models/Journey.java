package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.ViewUtils;

public class Journey extends Campaign {

    /**
     * triggerEvents and userFilters are required; if either is missing, id stays "" and
     * loadJourneys skips the journey.
     */
    public Journey(JSONObject campaign){
        super(campaign);
        try {
            type = "JOURNEY";
            triggerEvents = ViewUtils.jsonToStrings(campaign.getJSONArray("triggerEvents"));
            id = campaign.getString("journeyId");
            userFilters = UserFilter.fromJsonArray(campaign.getJSONArray("userFilters"));
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
