/*
 * Runs SDK start-up on a background thread. The constructor prepares the database and reads the
 * app version name and the Android API level. doInBackground then initializes the Plotline
 * singleton, sets default attributes and asks the server for app data. Most configuration happens
 * in the response listener: it reads the required arrays, applies optional settings, loads the
 * stores, marks the SDK initialized, sends the identify and App Open events, replays server
 * events, prefetches images, and finally runs and clears the registered init callbacks. Any
 * exception before setInitialized leaves the SDK uninitialized and skips those callbacks.
 */
package so.plotline.insights.Tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.WidgetDataSaveTask;
import so.plotline.insights.Helpers.ViewUtils;
import so.plotline.insights.InitHelper;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Plotline;

public class InitTask extends AsyncTask<Void, Void, Void> {
    public Context appContext;
    public String apiKey;
    public String userId;
    public String appVersion = "";
    public String sdkVersion = "";

    public InitTask(Context context, String apiKey, String userId) {
        // Only the application context is kept, so the task holds no reference to the context
        // passed in.
        appContext = context.getApplicationContext();

        // All three steps share one try, so if initializeDb throws, both version strings stay
        // empty. A failed package lookup likewise leaves sdkVersion empty.
        try {
            Plotline.getInstance().initializeDb(context); // initialize db
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.apiKey = apiKey;
        this.userId = userId;
    }

    @Override
    public Void doInBackground(Void... voids) {
        // Initialize the SDK with the API key and user id
        Plotline.getInstance().initialize(apiKey, userId);

        // Set default attributes
        Plotline.getInstance().setDefaultAttributes(appVersion, sdkVersion);

        // Every step of the response handling sits in one outer try, so the first uncaught
        // exception abandons the rest of it.
        ApiRequests.initialize(appData -> {
            JSONArray events = new JSONArray(), attributes = new JSONArray(), studies = new JSONArray();
            JSONObject productColors = new JSONObject();
            JSONArray journeys = new JSONArray(), flows = new JSONArray(), widgetsDataArray = new JSONArray();
            ArrayList<JSONObject> compositeCodeEvents = new ArrayList<>();
            HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap = new HashMap<>();
            try {
                // Get the events, attributes, and studies from the response
                events = appData.getJSONArray("events");
                // events, attributes, studies and compositeCodeEvents are required. getJSONArray
                // throws when one is missing, which jumps to the outer catch before anything is
                // initialized.
                attributes = appData.getJSONArray("attributes");
                studies = appData.getJSONArray("studies");
                JSONArray compositeCodeEventsJsonArray = appData.getJSONArray("compositeCodeEvents");
                compositeCodeEvents = ViewUtils.jsonToObjects(compositeCodeEventsJsonArray);
                //create a map of composite code events - the key is the code event name and the value is an array of composite code events
                for (JSONObject compositeCodeEvent : compositeCodeEvents) {
                    String codeEventName = compositeCodeEvent.getString("codeEventName");
                    if (!compositeCodeEventsMap.containsKey(codeEventName)) {
                        compositeCodeEventsMap.put(codeEventName, new ArrayList<>());
                    }
                    ArrayList<JSONObject> compositeCodeEventsForCodeEvent = compositeCodeEventsMap.get(codeEventName);
                    compositeCodeEventsForCodeEvent.add(compositeCodeEvent);
                }

                if (appData.has("shouldRegisterAttributesEvents"))
                    Plotline.getInstance().setShouldRegisterAttributesEvents(appData.getBoolean("shouldRegisterAttributesEvents"));

                if (appData.has("shouldEnableFlows"))
                    Plotline.getInstance().setShouldEnableFlows(appData.getBoolean("shouldEnableFlows"));

                if (appData.has("searchIntervalMillis"))
                    Plotline.getInstance().setSearchIntervalMillis(appData.getLong("searchIntervalMillis"));

                if (appData.has("productColors")) {
                    productColors = appData.getJSONObject("productColors");
                    //save the product colors
                    Plotline.setColor(productColors);
                }
                if (appData.has("journeys")) {
                    journeys = appData.getJSONArray("journeys");
                    //save the journeys
                    Plotline.getInstance().getJourneyStore().loadJourneys(journeys);
                    // The decision task is created only when journeys arrive and none exists yet,
                    // using decisionTaskInterval or 10 by default. A later init therefore keeps
                    // the first task's interval.
                    int interval = 10;
                    if (appData.has("decisionTaskInterval"))
                        interval = appData.getInt("decisionTaskInterval");
                    if (Plotline.getInstance().getDecisionTask() == null) {
                        Plotline.getInstance().setDecisionScheduler(new DecisionTask(interval));
                    }
                }

                if (appData.has("flows")) {
                    flows = appData.getJSONArray("flows");
                    //save the flows
                    Plotline.getInstance().getFlowStore().loadFlows(flows);
                }

                if (appData.has("metricEventsType")) {
                    String metricEventsType = appData.getString("metricEventsType");
                    Plotline.getInstance().setMetricEventsType(metricEventsType);

                    // Batch uploading is set up only for the ALL type, with defaults of 10 events
                    // and 30 seconds. An existing uploader is kept, so later values for these
                    // limits are not applied.
                    if (metricEventsType.equals("ALL")) {
                        int maxEventsBatch = 10, maxEventsWaitTime = 30;
                        if (appData.has("maxEventsBatch"))
                            maxEventsBatch = appData.getInt("maxEventsBatch");
                        if (appData.has("maxEventsWaitTime"))
                            maxEventsWaitTime = appData.getInt("maxEventsWaitTime");
                        if (Plotline.getInstance().getEventsBatchUploader() == null) {
                            Plotline.getInstance().setEventsBatchUploader(new EventsBatchUploader(maxEventsBatch, maxEventsWaitTime));
                        }
                    }
                }
                if (appData.has("metricEvents")) {
                    JSONArray metricEventsArray = appData.getJSONArray("metricEvents");
                    //save the metric events
                    Plotline.getInstance().setMetricEvents(ViewUtils.jsonToStringSet(metricEventsArray));
                }
                if (appData.has("widgets")) {
                    widgetsDataArray = appData.getJSONArray("widgets");
                    //save the widgets data
                    new WidgetDataSaveTask(widgetsDataArray).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                // Save in the respective stores
                Plotline.getInstance().setEvents(ViewUtils.jsonToStringSet(events));
                Plotline.getInstance().setAttributes(ViewUtils.jsonToStringSet(attributes));
                Plotline.getInstance().setCompositeCodeEventsMap(compositeCodeEventsMap);
                Plotline.getInstance().getStudyStore().loadCampaigns(studies);


                // Set initialized to true
                Plotline.getInstance().setInitialized(true);

                Plotline.identify(new JSONObject());
                Plotline.track("Default: App Open");

                // Print success message
                Log.d("Plotline", "Plotline SDK successfully initialized");

                if (appData.has("serverEvents")) {
                    try {
                        // serverEvents: [{"eventName": "event1", "properties": {}}, ...]
                        JSONArray serverEvents = appData.getJSONArray("serverEvents");
                        for (int i = 0; i < serverEvents.length(); i++) {
                            JSONObject serverEvent = serverEvents.getJSONObject(i);
                            Plotline.track(serverEvent.getString("eventName"), serverEvent.getJSONObject("properties"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (appData.has("res")) {
                    try {
                        // res holds image URLs, loaded one at a time with the application context
                        // and a null third argument. Any failure ends this loop but not the rest
                        // of start-up.
                        JSONArray res = appData.getJSONArray("res");
                        for (int i = 0; i < res.length(); i++) {
                            String url = res.getString(i);
                            so.plotline.insights.FlowViews.ViewUtils.loadImage(url, appContext, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // Call all the callbacks
                    for (InitHelper.InitCallback initCallback : Plotline.getInstance().getInitCallbacks()) {
                        try {
                            initCallback.onComplete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Plotline.getInstance().clearCallBacks();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // The task has no result value; completion is signalled through the init callbacks run in
        // the listener.
        return null;
    }
}
