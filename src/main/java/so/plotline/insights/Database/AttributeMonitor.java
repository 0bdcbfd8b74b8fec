/*
 * Lets listeners watch chosen attribute keys. register adds a monitor to the shared list held by
 * the Plotline instance. dispatch turns an incoming JSON object into a string map and calls each
 * monitor whose keys appear in it, passing only the matching entries.
 */
package so.plotline.insights.Database;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Plotline;

public class AttributeMonitor {
    public AttributeCallback callback;
    public List<String> keys;

    public AttributeMonitor(List<String> keys, AttributeCallback callback) {
        this.callback = callback;
        this.keys = keys;
    }

    public interface AttributeCallback {
        void onAttributesChanged(Map<String, String> changedAttributes);
    }

    public static void register(AttributeMonitor attributeMonitor) {
        Plotline.getInstance().getAttributeMonitors().add(attributeMonitor);
    }

    /**
     * Returns at once when no monitor is registered. A key whose value getString rejects is
     * dropped without notice, and a callback that throws is logged so later monitors still run.
     * Example: keys [plan, city] and attributes {plan: pro, age: 30} give a call with {plan: pro},
     * while a monitor on [city] gets no call.
     */
    public static void dispatch(JSONObject attributes) {
        if (Plotline.getInstance().getAttributeMonitors().size() == 0) return;

        Map<String, String> newAttribs = new HashMap<>();

        Iterator<String> iter = attributes.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                newAttribs.put(key, attributes.getString(key));
            } catch (JSONException ignore) { }
        }

        for (AttributeMonitor attributeMonitor : Plotline.getInstance().getAttributeMonitors()) {
            Map<String, String> changedAttribs = new HashMap<>();

            for (String key : attributeMonitor.keys) {
                if (newAttribs.containsKey(key)) {
                    changedAttribs.put(key, newAttribs.get(key));
                }
            }

            if (changedAttribs.keySet().size() > 0) {
                try {
                    attributeMonitor.callback.onAttributesChanged(changedAttribs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
