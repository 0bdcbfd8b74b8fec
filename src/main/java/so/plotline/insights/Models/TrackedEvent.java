/*
 * Pairs an event name with its JSON properties, given either directly or read from JSON, where
 * "properties" is optional.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class TrackedEvent {
    public String eventName;
    public JSONObject properties = new JSONObject();

    /**
     * Stores the properties as given, so a null argument replaces the empty default.
     */
    public TrackedEvent(String eventName, JSONObject properties){
        this.eventName = eventName;
        this.properties = properties;
    }

    /**
     * A missing "eventName" leaves the name null and the properties empty. A missing "properties"
     * key keeps the empty object.
     */
    public TrackedEvent(JSONObject eventJSON){
        try{
            eventName = eventJSON.getString("eventName");
            if(eventJSON.has("properties")) properties = eventJSON.getJSONObject("properties");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
