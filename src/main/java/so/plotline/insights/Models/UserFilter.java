/*
 * Holds one user-targeting filter, either parsed from JSON or built directly. fromJsonArray turns
 * an array into a list of filters. Every key is optional, and an absent key leaves its field null.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFilter {
    public String type;
    public String key;
    public String aggregate;
    public String relation;
    public String value;
    public Long timerange;
    public String refEvent;
    public String operator;

    public UserFilter(JSONObject userFilter){
        try {
            if(userFilter.has("type")) type = userFilter.getString("type");
            if(userFilter.has("key")) key = userFilter.getString("key");
            if(userFilter.has("aggregate")) aggregate = userFilter.getString("aggregate");
            if(userFilter.has("relation")) relation = userFilter.getString("relation");
            if(userFilter.has("value")) value = userFilter.getString("value");
            if(userFilter.has("operator")) operator = userFilter.getString("operator");
            // A timerange whose string form is "null" is treated as absent.
            if(userFilter.has("timerange") && !userFilter.getString("timerange").equals("null")) timerange = userFilter.getLong("timerange");
            // Reads the lowercase key "refevent". Values that are empty or read as "null" are
            // ignored.
            if(userFilter.has("refevent") && !userFilter.getString("refevent").equals("null") && !userFilter.getString("refevent").isEmpty()) refEvent = userFilter.getString("refevent");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Elements that are not objects are skipped. Every other element yields a filter, even one
     * whose fields are all null.
     */
    public static List<UserFilter> fromJsonArray(JSONArray jsonArrayUserFilters) {
        List<UserFilter> userFilters = new ArrayList<>();
        for (int i = 0; i < jsonArrayUserFilters.length(); i++) {
            try {
                JSONObject filter = jsonArrayUserFilters.getJSONObject(i);
                userFilters.add(new UserFilter(filter));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return userFilters;
    }

    /**
     * timerange and refEvent stay null with this constructor.
     */
    public UserFilter(String type, String key, String aggregate, String relation, String value,String operator) {
        this.type = type;
        this.key = key;
        this.aggregate = aggregate;
        this.relation = relation;
        this.value = value;
        this.operator = operator;
    }
}
