package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.ViewUtils;

/**
 * Study campaign parsed from its JSON definition
 */
public class StudyCampaign extends Campaign {

    /**
     * On a missing key the fields set so far stay, and later ones keep whatever Campaign set,
     * possibly null; callers must check id, triggerEvents and userFilters.
     */
    public StudyCampaign(JSONObject remoteConfigObj) {
        super(remoteConfigObj);
        try {
            this.type = "STUDY";
            this.triggerEvents = ViewUtils.jsonToStrings(remoteConfigObj.getJSONArray("triggerEvents"));
            this.userFilters = UserFilter.fromJsonArray(remoteConfigObj.getJSONArray("userFilters"));
            this.id = remoteConfigObj.getString("studyId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
