/*
 * Describes one element to look for during a flow: its flow, page, fragment and element ids, an
 * optional margin filter array and an active-flow flag. toJSON writes these fields to a
 * JSONObject, and the JSONObject constructor reads them back under the same keys, so the two must
 * change together. getSearchId joins the four ids into a single colon-separated key.
 */
package so.plotline.insights.FlowViews;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElementSearchObject {
    public String flowId;
    public String clientPageId;
    public String clientFragmentId;
    public String clientElementId;
    public JSONArray marginFilter;
    public boolean isActiveFlow = false;

    public ElementSearchObject(String flowId, String clientPageId, String clientFragmentId, String clientElementId, JSONArray marginFilter) {
        this.flowId = flowId;
        this.clientPageId = clientPageId;
        this.clientFragmentId = clientFragmentId;
        this.clientElementId = clientElementId;
        this.marginFilter = marginFilter;
    }

    public boolean getActiveFlow(){
        return isActiveFlow;
    }

    /**
     * A null id prints as the text null, so ids f1, p, null and e give "f1:p:null:e", which is the
     * same key that a literal "null" fragment id would give.
     */
    public String getSearchId() {
        return flowId + ":" + clientPageId + ":" + clientFragmentId + ":" + clientElementId;
    }

    public void setActiveFlow(boolean activeFlow) {
        this.isActiveFlow = activeFlow;
    }

    public JSONObject toJSON() {
        final JSONObject result = new JSONObject();
        try {
            result.put("flowId", flowId);
            result.put("clientPageId", clientPageId);
            result.put("clientFragmentId", clientFragmentId);
            result.put("clientElementId", clientElementId);
            // This key is always written, and the JSON constructor needs it, because it reads
            // isActiveFlow with getBoolean rather than an opt method.
            result.put("isActiveFlow", isActiveFlow);
            result.put("marginFilter", marginFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A missing isActiveFlow throws inside the try; fields read before it keep their values and
     * the rest stay at defaults, with no error raised to the caller.
     */
    public ElementSearchObject(JSONObject json) {
        try {
            // toJSON leaves out null ids, so a missing id reads back as null.
            flowId = json.optString("flowId", null);
            clientPageId = json.optString("clientPageId", null);
            clientFragmentId = json.optString("clientFragmentId", null);
            clientElementId = json.optString("clientElementId", null);
            isActiveFlow = json.getBoolean("isActiveFlow");
            if (json.has("marginFilter")) {
                marginFilter = json.getJSONArray("marginFilter");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
