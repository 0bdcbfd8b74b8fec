/*
 * Builds a FLOW campaign from JSON, taking the id from "flowId" and adding the flow type, target
 * element and optional journey, fragment and margin settings. Optional keys keep their field
 * defaults when absent.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.ViewUtils;

public class Flow extends Campaign {
    public String journeyId;
    public String clientFragmentId = ""; // can be empty
    public Boolean shouldSendOnlyTrue = false;
    public String flowType;
    public String clientElementId;
    public JSONArray marginFilter;

    public Flow(JSONObject flow){
        super(flow);
        try {
            type = "FLOW";
            // "triggerEvents" is required here. If it is missing, the read throws and every later
            // field is skipped, which leaves id empty and flowType null. FlowManager.loadFlows
            // then rejects the flow.
            triggerEvents = ViewUtils.jsonToStrings(flow.getJSONArray("triggerEvents"));

            id = flow.getString("flowId");
            flowType = flow.getString("flowType");
            clientElementId = flow.getString("clientElementId");
            if(flow.has("clientFragmentId")) clientFragmentId = flow.getString("clientFragmentId");
            if(flow.has("journeyId")) journeyId = flow.getString("journeyId");
            if(flow.has("shouldSendOnlyTrue")) shouldSendOnlyTrue = flow.getBoolean("shouldSendOnlyTrue");
            userFilters = UserFilter.fromJsonArray(flow.getJSONArray("userFilters"));
            if(flow.has("marginFilter")) marginFilter = flow.getJSONArray("marginFilter");
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
