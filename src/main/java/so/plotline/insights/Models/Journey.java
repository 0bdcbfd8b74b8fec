/*
 * Builds a JOURNEY campaign whose id comes from "journeyId". "triggerEvents" and "userFilters" are
 * required here, so a missing key stops parsing and leaves the id empty.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.ViewUtils;

public class Journey extends Campaign {

    public Journey(JSONObject journey){
        super(journey);
        try {
            type = "JOURNEY";
            triggerEvents = ViewUtils.jsonToStrings(journey.getJSONArray("triggerEvents"));
            id = journey.getString("journeyId");
            userFilters = UserFilter.fromJsonArray(journey.getJSONArray("userFilters"));
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
