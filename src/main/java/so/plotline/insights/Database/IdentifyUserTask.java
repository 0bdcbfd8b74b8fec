/*
 * Records a user's attributes. The constructor passes the raw payload to the attribute monitors at
 * once. The background step waits for initialization, adds default device and SDK fields, reports
 * attribute keys not yet known to the server, upserts every key into the attributes table, and may
 * queue an $identify event. The payload is changed in place, so the caller's JSONObject gains the
 * default fields.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.InitHelper;
import so.plotline.insights.Models.TrackedEvent;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.EventsBatchUploader;

public class IdentifyUserTask extends AsyncTask<Void, Void, Void> {
    public final JSONObject payload;

    public IdentifyUserTask(JSONObject payload) {
        this.payload = payload;
        // Monitors are told on the constructing thread, before execution and before the default
        // fields are added, so they see only the caller's keys. They are told even if init is
        // still pending or the database write later fails.
        AttributeMonitor.dispatch(payload);
    }

    @Override
    public Void doInBackground(Void... voids) {
        // Init not done
        InitHelper.InitCallback initCallback = new InitHelper.InitCallback() {
            @Override
            public void onComplete() {
                Plotline.identify(payload);
            }
        };
        // If init has not finished, the payload is handed back to Plotline.identify once init
        // completes, and this run stops without touching the payload.
        if (!Plotline.getInstance().getInitialized()) {
            Plotline.getInstance().registerInitCallback(initCallback);
            return null;
        }

        Plotline plotline = Plotline.getInstance();

        try {
            // These fields are added before the new-key check and the database write, so they are
            // registered and stored like any other attribute.
            payload.put("userId", plotline.getDefaultAttributes().getUserId());
            payload.put("os", plotline.getDefaultAttributes().getOs());
            payload.put("appVersion", plotline.getDefaultAttributes().getAppVersion());
            payload.put("androidVersion", plotline.getDefaultAttributes().getAndroidVersion());
            payload.put("sdkVersion", plotline.getDefaultAttributes().getSdkVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray newKeys = new JSONArray();
        Iterator<String> iterator = payload.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // A key counts as new when it is missing from the instance's list of known attributes.
            if (!plotline.getAttributes().contains(key)) {
                newKeys.put(key);
            }
        }

        if (plotline.shouldRegisterAttributesEvents() && newKeys.length() > 0) {
            // Register new attribute keys with server
            ApiRequests.registerAttributes(newKeys);
        }

        UserDatabase db = plotline.getDb();

        if (db == null) return null;

        // Update room database attributes
        try {
            AttributeDao attributeDao = db.attributeDao();

            // A new iterator is needed because the first one was used up by the new-key scan.
            iterator = payload.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                Attribute existingAttribute = attributeDao.findByName(key);
                Attribute attribute;
                try {
                    // Upsert: a row is inserted for an unseen key and otherwise its value is
                    // overwritten. A key that fails is logged and the remaining keys continue.
                    if (existingAttribute == null) {
                        attribute = new Attribute();
                        attribute.name = key;
                        attribute.value = payload.getString(key);
                        attributeDao.insert(attribute);
                    } else {
                        attributeDao.updateValue(key, payload.getString(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The event carries the full payload, including the added default fields.
        if (plotline.getMetricEventsType().equals("ALL")) {
            TrackedEvent identifyEvent = new TrackedEvent("$identify", payload);
            EventsBatchUploader.queueEvent(identifyEvent);
        }
        return null;
    }
}
