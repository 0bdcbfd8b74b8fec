/*
 * Fills a campaign from a widget definition: type WIDGET, id from widgetId, the client element id,
 * user filters and the widget's flow step. Reading stops at the first failing key, and later
 * fields keep their prior values.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetCampaign extends Campaign {

    public String clientElementId;
    public FlowStep widgetStep;

    public WidgetCampaign(JSONObject widget) {
        super(widget);
        try {
            this.type = "WIDGET";
            this.id = widget.getString("widgetId");
            this.clientElementId = widget.getString("clientElementId");
            this.userFilters = UserFilter.fromJsonArray(widget.getJSONArray("userFilters"));
            this.widgetStep = new FlowStep(widget.getJSONObject("widgetStep"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
