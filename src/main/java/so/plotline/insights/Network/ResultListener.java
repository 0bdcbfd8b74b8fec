package so.plotline.insights.Network;

import org.json.JSONObject;

/**
 * Receives the data of a server response.
 */
public interface ResultListener {
    void onResult(JSONObject data);
}
