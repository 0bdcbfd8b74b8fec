package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetCampaign extends Campaign {

    public String clientElementId;
    public FlowStep widgetStep;

    /**
     * type is set before any lookup, so it stays WIDGET even when a required key is missing and
     * later fields keep their defaults.
     */
    public WidgetCampaign(JSONObject remoteConfigObj) {
        super(remoteConfigObj);
        try {
            this.type = "WIDGET";
            this.id = remoteConfigObj.getString("widgetId");
            this.clientElementId = remoteConfigObj.getString("clientElementId");
            this.userFilters = UserFilter.fromJsonArray(remoteConfigObj.getJSONArray("userFilters"));
            this.widgetStep = new FlowStep(remoteConfigObj.getJSONObject("widgetStep"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
