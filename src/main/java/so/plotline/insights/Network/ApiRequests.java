/*
 * Wraps each SDK backend request: every public static method builds a JSON body, attaches the same
 * identity headers read from the Plotline singleton, and sends it asynchronously through a
 * Retrofit PlotlineService proxy. Most requests ignore the reply. initialize, uploadScreenshot and
 * triggerCampaign return parsed data to a ResultListener, and saveFlowAction feeds the returned
 * next flow into the flow store. triggerCampaign first fetches user attributes on a background
 * task and only then sends its request. uploadScreenshot chains two calls: it asks for an upload
 * URL, then PUTs the image file to it.
 */
package so.plotline.insights.Network;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Database.Attribute;
import so.plotline.insights.Database.InitDataTask;
import so.plotline.insights.Helpers.ViewUtils;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.AttributesFetchTask;
import so.plotline.insights.Tasks.ProgressTask;

/**
 * The class holds no fields and keeps no state between calls. Each request creates its own service
 * proxy from one of the shared Retrofit clients: the long-timeout client for the screenshot and
 * page requests, the short-timeout one for all others.
 */
public class ApiRequests {

    /**
     * Logs under the tag "Plotline" as "Error in <place>: <msg>". For example, logError("Init
     * API", "timeout") logs "Error in Init API: timeout".
     */
    public static void logError(String place, String msg){
        Log.e("Plotline", "Error in "+ place +": "+ msg);
    }

    /**
     * Sends a batch of events to the /sdk/event/track endpoint as {"eventsData": [...]}, without
     * waiting for or reading the result.
     */
    public static void sendEventsData(JSONArray eventsData){
        PlotlineService service = RetrofitClients.getShortTimeoutRetrofit().create(PlotlineService.class);
        Plotline plotline = Plotline.getInstance();

        JSONObject ret = new JSONObject();

        try {
            // Android's JSONObject.put drops the key when the value is null, so a null eventsData
            // sends "{}".
            ret.put("eventsData", eventsData);
        } catch(JSONException e){
            e.printStackTrace();
        }

        // The seven header values are read from the Plotline singleton when the call is built, so
        // they reflect its state at this moment, not when the request goes out.
        Call<ResponseBody> call = service.trackEvent(
                plotline.getApiKey(),
                plotline.getDefaultAttributes().getRefId(),
                plotline.getLocale(),
                plotline.getDefaultAttributes().getSdk(),
                plotline.getDefaultAttributes().getPlatform(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                ret.toString()
        );

        // Fire-and-forget: enqueue returns at once, and both outcomes are discarded.
        call.enqueue(
                new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                    }
                }
        );
    }

    /**
     * Calls /sdk/init and hands the parsed reply, together with the previously stored init data,
     * to an InitDataTask that receives the listener. Errors are only logged, and the listener is
     * never given an error.
     */
    public static void initialize(final ResultListener listener){
        PlotlineService service = RetrofitClients.getShortTimeoutRetrofit().create(PlotlineService.class);
        final Plotline plotline = Plotline.getInstance();

        JSONObject ret = new JSONObject();
        // Read once before the request so that the same value is both sent to the server and
        // passed to InitDataTask for comparison or merging.
        final String storedInitData = InitDataTask.getStoredInitData();
        if(storedInitData != null) {
            try {
                // The stored data is put as a string value, so the server receives it as an
                // escaped JSON string inside "oldResponseBody", not as a nested object. When
                // nothing is stored, the body is "{}".
                ret.put("oldResponseBody", storedInitData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Call<ResponseBody> call = service.init(
            plotline.getApiKey(),
            plotline.getDefaultAttributes().getRefId(),
            plotline.getLocale(),
            plotline.getDefaultAttributes().getSdk(),
            plotline.getDefaultAttributes().getPlatform(),
            plotline.getDefaultAttributes().getAppVersion(),
            plotline.getIsTestUserHeader(),
            ret.toString()
        );

        call.enqueue(
            new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try{
                        // Retrofit leaves body() null for non-2xx replies and puts the payload in
                        // errorBody() instead, so an HTTP error is logged here and the listener is
                        // not reached.
                        if(response.body() == null){
                            if (response.errorBody() != null)
                                logError("Init API", response.errorBody().string());
                            return;
                        }

                        // ResponseBody.string() reads and consumes the stream, so it can be called
                        // only once per response.
                        String bodyString = response.body().string();
                        JSONObject data = new JSONObject(bodyString);
                        // executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run in
                        // parallel, rather than queueing behind other AsyncTasks on the default
                        // serial executor.
                        new InitDataTask(storedInitData, data, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch(IOException | JSONException e){
                        logError("Init API", e.toString());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (t != null)
                        logError("Init API", t.toString());
                }
            }
        );
    }

    /**
     * Sends an event definition to /sdk/event/register. Despite the method name, the endpoint is
     * the register one, not /sdk/event/track. Null arguments are left out of the body.
     */
    public static void trackEvent(String eventName, List<String> propertyKeys, String activityName, List<String> androidIds){
        PlotlineService service = RetrofitClients.getShortTimeoutRetrofit().create(PlotlineService.class);
        final Plotline plotline = Plotline.getInstance();

        JSONObject ret = new JSONObject();
        try {
            ret.put("eventName", eventName);

            // A null list omits the key, while an empty list still sends an empty array. For
            // example, propertyKeys = [] yields "propertyKeys": [].
            if(propertyKeys != null){
                JSONArray arr = new JSONArray();
                for(String key: propertyKeys){
                    arr.put(key);
                }
                ret.put("propertyKeys", arr);
            }

            if(activityName != null){
                ret.put("activityName", activityName);
            }

            if(androidIds != null){
                JSONArray arr = new JSONArray();
                for(String androidId: androidIds){
                    arr.put(androidId);
                }
                ret.put("androidIds", arr);
            }
        } catch(JSONException e){
            e.printStackTrace();
        }

        Call<ResponseBody> call = service.registerEvent(
                plotline.getApiKey(),
                plotline.getDefaultAttributes().getRefId(),
                plotline.getLocale(),
                plotline.getDefaultAttributes().getSdk(),
                plotline.getDefaultAttributes().getPlatform(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                ret.toString()
        );

        call.enqueue(
                new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                    }
                }
        );
    }

    /**
     * Posts {"attributes": attrArr} to /sdk/attribute/register and ignores the result.
     */
    public static void registerAttributes(JSONArray attrArr){
        PlotlineService service = RetrofitClients.getShortTimeoutRetrofit().create(PlotlineService.class);
        Plotline plotline = Plotline.getInstance();

        JSONObject ret = new JSONObject();

        try {
            ret.put("attributes", attrArr);
        } catch(JSONException e){
            e.printStackTrace();
        }

        Call<ResponseBody> call = service.registerAttribute(
                plotline.getApiKey(),
                plotline.getDefaultAttributes().getRefId(),
                plotline.getLocale(),
                plotline.getDefaultAttributes().getSdk(),
                plotline.getDefaultAttributes().getPlatform(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                ret.toString()
        );

        // Executing the call
        call.enqueue(
                new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                    }
                }
        );
    }

    /**
     * Posts one answer to /sdk/save-response. A null argument drops its key, so saveResponse(null,
     * "q1", arr, true) sends only questionId, answer and isCompleted.
     */
    public static void saveResponse(String studyId, String questionId, JSONArray answer, Boolean isCompleted) {
        PlotlineService service = RetrofitClients.getShortTimeoutRetrofit().create(PlotlineService.class);
        final Plotline plotline = Plotline.getInstance();

        JSONObject ret = new JSONObject();
        try {
            ret.put("studyId", studyId);
            ret.put("questionId", questionId);
            ret.put("answer", answer);
            ret.put("isCompleted", isCompleted);
        } catch(JSONException e){
            e.printStackTrace();
        }

        Call<ResponseBody> call = service.saveResponse(
                plotline.getApiKey(),
                plotline.getDefaultAttributes().getRefId(),
                plotline.getLocale(),
                plotline.getDefaultAttributes().getSdk(),
                plotline.getDefaultAttributes().getPlatform(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                ret.toString()
        );

        call.enqueue(
                new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                    }
                }
        );
    }

    /**
     * Runs in two steps. It first asks /sdk/page/get-upload-url for a destination, then PUTs the
     * local image file at pageImage to the returned "url". The listener receives the "data" object
     * from the first reply, and only when the PUT succeeds.
     */
    public static void uploadScreenshot(final String clientPageId, final String pageImage, final ResultListener listener){
        final PlotlineService service = RetrofitClients.getLongTimeoutRetrofit().create(PlotlineService.class);
        final Plotline plotline = Plotline.getInstance();

        JSONObject ret = new JSONObject();
        try {
            ret.put("clientPageId", clientPageId);
            // The "operation" value is fixed, so the server is always asked for an upload
            // destination here.
            ret.put("operation", "putObject");
        } catch(JSONException e){
            e.printStackTrace();
        }

        // This is the only request that also carries the test-user token header.
        Call<ResponseBody> call = service.getUploadUrl(
                plotline.getApiKey(),
                plotline.getDefaultAttributes().getRefId(),
                plotline.getLocale(),
                plotline.getDefaultAttributes().getSdk(),
                plotline.getDefaultAttributes().getPlatform(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                plotline.getTestUserToken(),
                ret.toString()
        );

        call.enqueue(
                new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // A reply with no body (any non-2xx status) stops here, without an upload
                        // and without a ProgressTask.
                        if(response.body() == null){
                            return ;
                        }

                        try{
                            JSONObject resp = new JSONObject(response.body().string());
                            // getJSONObject throws if "data" is missing, and the catch below only
                            // prints the stack trace.
                            final JSONObject data = resp.getJSONObject("data");

                            // A fresh long-timeout proxy handles the upload; the outer service is
                            // not reused.
                            PlotlineService service = RetrofitClients.getLongTimeoutRetrofit().create(PlotlineService.class);
                            final RequestBody file = RequestBody.create(MediaType.parse("image/*"), new File(pageImage));
                            // The @Url parameter makes Retrofit send the PUT to this full URL in
                            // place of the client's base URL.
                            Call<ResponseBody> uploadCall = service.uploadFile(
                                    data.getString("url"),
                                    file
                            );

                            uploadCall.enqueue(
                                    new Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                            // ProgressTask runs after the upload, both on success
                                            // and on failure. The listener is only called when the
                                            // target stored the image.
                                            new ProgressTask(pageImage).execute();
                                            if (response.isSuccessful()) {
                                                // data is the object from the first reply, not from
                                                // the upload reply.
                                                listener.onResult(data);
                                            } else {
                                                logError("Screenshot Image Upload", String.valueOf(response.code()));
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                            new ProgressTask(pageImage).execute();
                                            logError("Screenshot Image Upload", t.toString());
                                        }
                                    }
                            );
                        } catch (JSONException e){
                            e.printStackTrace();
                        } catch (IOException e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // When the URL request itself fails, ProgressTask still runs, and the
                        // failure is not logged.
                        new ProgressTask(pageImage).execute();
                    }
                }
        );
    }


    /**
     * Registers a screen description at /sdk/page/register. clientPageName is sent under the key
     * "clientPageId", and pageImageUrl under "pageImage".
     */
    public static void registerPage(String pageImageUrl, String clientPageName, int pageHeight, int pageWidth,
                                    JSONArray pageElements, String pageOrientation) {
        PlotlineService service = RetrofitClients.getLongTimeoutRetrofit().create(PlotlineService.class);
        final Plotline plotline = Plotline.getInstance();

        JSONObject ret = new JSONObject();
        try {
            ret.put("clientPageId", clientPageName);
            ret.put("pageImage", pageImageUrl);
            ret.put("pageHeight", pageHeight);
            ret.put("pageWidth", pageWidth);
            ret.put("pageElements", pageElements);
            ret.put("pageOrientation", pageOrientation);
        } catch(JSONException e){
            e.printStackTrace();
        }

        Call<ResponseBody> call = service.registerPage(
                plotline.getApiKey(),
                plotline.getDefaultAttributes().getRefId(),
                plotline.getLocale(),
                plotline.getDefaultAttributes().getSdk(),
                plotline.getDefaultAttributes().getPlatform(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                ret.toString()
        );

        call.enqueue(
                new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Only a transport failure is logged, at debug level. A non-2xx reply
                        // arrives in onResponse and is ignored.
                        Log.d("Plotline", "Error in Page Register" + t.toString());
                    }
                }
        );
    }

    /**
     * Asks /sdk/campaign/trigger which of the given campaigns to show for triggerEvent. It first
     * loads every user attribute any campaign needs, then sends their current values with the
     * grouped campaign ids. The listener receives the whole parsed reply.
     */
    public static void triggerCampaign(final List<Campaign> campaigns, final String triggerEvent, final JSONObject properties, final ResultListener listener) {
        PlotlineService service = RetrofitClients.getShortTimeoutRetrofit().create(PlotlineService.class);
        final Plotline plotline = Plotline.getInstance();
        // The set removes duplicates. Campaigns needing ["plan","age"] and ["age"] give a fetch
        // list of two names, in HashSet order.
        Set<String> userAttributeNames = new HashSet<>();
        for (Campaign c: campaigns) {
            userAttributeNames.addAll(c.userAttributes);
        }
        // The request is built inside this callback, so it goes out only after AttributesFetchTask
        // delivers campaignAttributes, and it includes those values.
        new AttributesFetchTask(new ArrayList<>(userAttributeNames), campaignAttributes -> {
            JSONObject postData = new JSONObject();
            JSONArray flowIds = new JSONArray();
            JSONArray journeyFlowIds = new JSONArray();
            JSONArray studyIds = new JSONArray();
            JSONArray journeyIds = new JSONArray();
            JSONObject userAttributes = new JSONObject();
            try{
                for (Campaign c: campaigns) {
                    // Types other than JOURNEY, FLOW and STUDY are skipped. Example: a journey j1,
                    // a flow f1 with journeyId j1 and a flow f2 without one give journeyIds [j1],
                    // journeyFlowIds [{journeyId:j1, flowId:f1}] and flowIds [f2].
                    switch (c.type) {
                        case "JOURNEY":
                            journeyIds.put(c.id);
                            break;
                        case "FLOW":
                            // This cast requires that every campaign typed "FLOW" is a Flow
                            // instance. A ClassCastException is not caught by the JSONException
                            // handler.
                            Flow f = (Flow) c;
                            if (f.journeyId != null) {
                                JSONObject journeyFlow = new JSONObject();
                                journeyFlow.put("journeyId", f.journeyId);
                                journeyFlow.put("flowId", f.id);
                                journeyFlowIds.put(journeyFlow);
                            }
                            else
                                flowIds.put(f.id);
                            break;
                        case "STUDY":
                            studyIds.put(c.id);
                            break;
                    }
                }
                for (Attribute attr: campaignAttributes) {
                    // If two attributes share a name, the later one in the list overwrites the
                    // earlier one.
                    userAttributes.put(attr.name, attr.value);
                }
                postData.put("flowIds", flowIds);
                postData.put("studyIds", studyIds);
                postData.put("journeyIds", journeyIds);
                postData.put("journeyFlowIds", journeyFlowIds);
                postData.put("triggerEvent", triggerEvent);
                // An empty object replaces null, so the body always carries a "properties" key.
                if (properties != null)
                    postData.put("properties", properties);
                else
                    postData.put("properties", new JSONObject());

                postData.put("userAttributes", userAttributes);
            } catch(JSONException e){
                e.printStackTrace();
            }

            Call<ResponseBody> call = service.triggerCampaign(
                    plotline.getApiKey(),
                    plotline.getDefaultAttributes().getRefId(),
                    plotline.getLocale(),
                    plotline.getDefaultAttributes().getSdk(),
                    plotline.getDefaultAttributes().getPlatform(),
                    plotline.getDefaultAttributes().getAppVersion(),
                    plotline.getIsTestUserHeader(),
                    postData.toString()
            );

            call.enqueue(
                    new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if(response.body() == null){
                                return ;
                            }
                            try{
                                String bodyString = response.body().string();
                                JSONObject data = new JSONObject(bodyString);
                                // The listener receives the full reply object, not an extracted
                                // field.
                                listener.onResult(data);
                            } catch(IOException | JSONException e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                        }
                    }
            );
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Records a step action on a flow at /sdk/flow/save-action and loads any "nextFlow" the server
     * returns into the flow store. Right after enqueuing, it also tracks a local analytics event
     * for the same step, without waiting for the reply.
     */
    public static void saveFlowAction(String flowId, String stepId, String journeyId, String actionType, String action, Boolean isCompleted){
        PlotlineService service = RetrofitClients.getShortTimeoutRetrofit().create(PlotlineService.class);
        final Plotline plotline = Plotline.getInstance();

        JSONObject ret = new JSONObject();
        try {
            ret.put("flowId", flowId);
            ret.put("stepId", stepId);
            ret.put("actionType", actionType);
            ret.put("action", action);
            ret.put("isCompleted", isCompleted);
            // An empty journeyId is treated like null and left out of the body.
            if(journeyId != null && !journeyId.isEmpty())
                ret.put("journeyId", journeyId);
        } catch(JSONException e){
            e.printStackTrace();
        }

        Call<ResponseBody> call = service.saveFlowAction(
                plotline.getApiKey(),
                plotline.getDefaultAttributes().getRefId(),
                plotline.getLocale(),
                plotline.getDefaultAttributes().getSdk(),
                plotline.getDefaultAttributes().getPlatform(),
                plotline.getDefaultAttributes().getAppVersion(),
                plotline.getIsTestUserHeader(),
                ret.toString()
        );

        call.enqueue(
                new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if(response.body() == null){
                            return ;
                        }

                        try{
                            String bodyString = response.body().string();
                            JSONObject data = new JSONObject(bodyString);
                            // A reply without data.nextFlow throws here and is swallowed by the
                            // catch, so no flow is loaded.
                            JSONObject nextFlow = data.getJSONObject("data").getJSONObject("nextFlow");
                            JSONArray flows = new JSONArray();
                            // The single flow is wrapped in an array because loadFlows takes a
                            // JSONArray.
                            flows.put(nextFlow);

                            Plotline.getInstance().getFlowStore().loadFlows(flows);
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                    }
                }
        );

        // This block runs as soon as enqueue returns, so the event is tracked even if the request
        // later fails, and usually before nextFlow is loaded.
        try{
            Flow f = (Flow) Plotline.getInstance().getFlowStore().flowsById.get(flowId);
            JSONObject properties = null;
            if(f != null){
                // When the flow is not in the store, properties stay null and the event carries no
                // flow JSON.
                properties = f.rawJson;
            }

            String eventName = "Plotline Flow Shown";
            JSONObject params = new JSONObject();
            params.put("flowId", flowId);
            params.put("stepId", stepId);

            // "show" gives "Plotline Flow Shown" with only flowId and stepId. Any other
            // actionType, for example "click", gives "Plotline Flow Action" with actionType and
            // actionId added.
            if(!actionType.equals("show")){
                eventName = "Plotline Flow Action";
                params.put("actionType", actionType);
                params.put("actionId", action);
            }

            ViewUtils.trackEvent(eventName, params, properties);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
