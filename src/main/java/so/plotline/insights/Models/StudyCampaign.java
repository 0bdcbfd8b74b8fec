/*
 * Fills a campaign from a study definition: type STUDY, trigger events, user filters, then id from
 * studyId. A JSONException stops at the failing key, leaving later fields as the superclass
 * constructor left them.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.ViewUtils;

/**
 * Study campaign parsed from its JSON definition
 */
public class StudyCampaign extends Campaign {

    public StudyCampaign(JSONObject study) {
        super(study);
        try {
            this.type = "STUDY";
            this.triggerEvents = ViewUtils.jsonToStrings(study.getJSONArray("triggerEvents"));
            this.userFilters = UserFilter.fromJsonArray(study.getJSONArray("userFilters"));
            this.id = study.getString("studyId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
