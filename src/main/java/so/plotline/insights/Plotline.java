/*
 * Holds the SDK's single shared state: configuration flags, the stores of flows, journeys and
 * studies, the database, the resumed activity tracked through a lifecycle callback, and the host's
 * listeners. init registers that callback and hands the rest of start-up to InitHelper. track
 * turns an event into an upload, a usage count and a lookup of the campaigns it triggers across
 * the three stores, then presents the eligible ones on the resumed activity. trackPage records the
 * page and restarts the inspection of it. Most of the other members are plain getters and setters.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Database.EligibilityCheckTask;
import so.plotline.insights.Database.EventUsageTask;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Helpers.StyleUtils;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.CampaignRegistry;
import so.plotline.insights.Models.FlowManager;
import so.plotline.insights.Models.JourneyManager;
import so.plotline.insights.Models.SdkInfo;
import so.plotline.insights.Models.TrackedEvent;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Tasks.DecisionTask;
import so.plotline.insights.Tasks.EventsBatchUploader;
import so.plotline.insights.Tasks.FlowEventMatcher;
import so.plotline.insights.Tasks.PageInspectTask;

/**
 * The SDK's entry point and state. A host app calls init, then identify, track and trackPage, and
 * may set the listeners that receive redirects and events.
 */
public class Plotline {
    private static final String DEFAULT_ENDPOINT = "https://api.plotline.so/";
    /**
     * Created on the first getInstance call and returned on every later one.
     */
    private static Plotline sInstance;

    public interface PlotlineRedirectListener {
        void onPlotlineRedirect(HashMap<String, String> keyValuePairs);
    }

    public interface PlotlineRedirectUrlListener {
        void onPlotlineRedirectUrl(String url);
    }

    public interface PlotlineEventListener {
        void onEvent(String eventName, JSONObject properties);
    }

    private String apiKey = "";
    private String endpoint = DEFAULT_ENDPOINT;
    private String framework = "NATIVE";
    private String testUserToken = "";
    private boolean isTestUser = false;
    private boolean shouldEnableDebug = false;
    private boolean shouldDisablePlotline = false;
    /**
     * Volatile, so a write from one thread is seen by reads on others. track registers new event
     * names only once this is true.
     */
    private volatile boolean initialized = false;
    /**
     * When false, track still finds the triggered campaigns but presents none.
     */
    private boolean shouldEnableFlows = true;
    private boolean shouldRegisterAttributesEvents = true;
    private long searchIntervalMillis = 1000;
    /**
     * "ALL" uploads every tracked event; any other value uploads only the names in metricEvents.
     */
    private String metricEventsType = "";
    private Set<String> metricEvents = new HashSet<>();
    /**
     * Event names already known. track adds a name here the first time it registers it, so each
     * name is sent once.
     */
    private Set<String> events = new HashSet<>();
    private Set<String> attributes = new HashSet<>();
    /**
     * Maps a code event's name to the composite event definitions that track matches against its
     * properties.
     */
    private HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap = new HashMap<>();
    private final SdkInfo defaultAttributes = new SdkInfo();
    private UserDatabase db;
    /**
     * A copy-on-write list, so callbacks can be added while others iterate over it without a
     * ConcurrentModificationException.
     */
    private final List<InitHelper.InitCallback> initCallbacks = new CopyOnWriteArrayList<>();
    private final FlowManager flowStore = new FlowManager();
    private final CampaignRegistry studyStore = new CampaignRegistry();
    private final JourneyManager journeyStore = new JourneyManager();
    private DecisionTask decisionTask;
    private EventsBatchUploader eventsBatchUploader;
    private final List<AttributeMonitor> attributeMonitors = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so a value set on one thread is seen by reads on others.
     */
    private volatile boolean studyShown = false;
    /**
     * Empty until trackPage is called; track sends it along when registering an event.
     */
    private String currentPage = "";
    private FlowPresenter.UrlCallback currentPageListener;
    private final ActivityCallback activityCallback = new ActivityCallback();
    /**
     * The inspection started by the latest trackPage, which the next trackPage stops.
     */
    private PageInspectTask elementSearchTask;
    private final Map<Pair<String, String>, Pair<RectF, Long>> composeCoordinates = new ConcurrentHashMap<>();
    private final Set<String> composeWidgets = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private PlotlineRedirectListener plotlineRedirectListener;
    private PlotlineRedirectUrlListener plotlineRedirectUrlListener;
    private PlotlineEventListener plotlineEventListener;

    /**
     * Synchronized so that two threads calling for the first time at once cannot each create an
     * instance.
     */
    public static synchronized Plotline getInstance() {
        if (sInstance == null) {
            sInstance = new Plotline();
        }
        return sInstance;
    }

    /**
     * Starts the SDK: loads its config from the server and follows the app's activities.
     */
    public static void init(Application application, String apiKey, String userId) {
        // The same callback object is used each time, so removing it first means a second call to
        // init leaves one registration rather than two.
        application.unregisterActivityLifecycleCallbacks(getInstance().activityCallback);
        application.registerActivityLifecycleCallbacks(getInstance().activityCallback);
        InitHelper.startTask(application, apiKey, userId);
    }

    public static void identify(JSONObject attributes) {
        Identify.sendIdentify(attributes);
    }

    public static void track(String eventName) {
        track(eventName, new JSONObject());
    }

    /**
     * Uploads the event (all events, or the listed metric events), records its use for the
     * eligibility rules, registers a new event name, and presents what it triggers.
     */
    public static void track(String eventName, JSONObject properties) {
        Plotline plotline = getInstance();
        // A null properties object is treated as empty.
        JSONObject props = properties == null ? new JSONObject() : properties;
        // This upload does not depend on initialized; only the metric settings decide it.
        if ("ALL".equals(plotline.metricEventsType) || plotline.metricEvents.contains(eventName)) {
            EventsBatchUploader.queueEvent(new TrackedEvent(eventName, props));
        }
        // After start-up, and only while registration is enabled, a name seen for the first time
        // is added to events and sent with its property keys and the current page. Later calls
        // with the same name skip this step.
        if (plotline.initialized && plotline.shouldRegisterAttributesEvents && !plotline.events.contains(eventName)) {
            plotline.events.add(eventName);
            List<String> keys = new ArrayList<>();
            props.keys().forEachRemaining(keys::add);
            ApiRequests.trackEvent(eventName, keys, plotline.currentPage, null);
        }
        // One after another: each reads the count that the one before it wrote, and the check of
        // what this event triggers (below) runs after it, on the same executor.
        new EventUsageTask(Collections.singleton(eventName)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        // A code event also triggers the composite events whose property filters it matches.
        Set<String> triggeredEvents = new HashSet<>(Collections.singleton(eventName));
        ArrayList<JSONObject> compositeEvents = plotline.compositeCodeEventsMap.get(eventName);
        if (compositeEvents != null) {
            triggeredEvents.addAll(FlowEventMatcher.getMatchingEventNames(compositeEvents, props));
        }
        // For each triggered event, flows are collected first, then journeys, then studies; ids
        // with no stored entry are skipped.
        List<Campaign> triggered = new ArrayList<>();
        for (String event : triggeredEvents) {
            for (String id : plotline.flowStore.eventToFlowIds.getOrDefault(event, Collections.emptySet())) {
                if (plotline.flowStore.flowsById.containsKey(id)) triggered.add(plotline.flowStore.flowsById.get(id));
            }
            for (String id : plotline.journeyStore.eventToJourneyIds.getOrDefault(event, Collections.emptySet())) {
                if (plotline.journeyStore.journeysById.containsKey(id)) triggered.add(plotline.journeyStore.journeysById.get(id));
            }
            for (String id : plotline.studyStore.campaignIdsByEvent.getOrDefault(event, Collections.emptySet())) {
                if (plotline.studyStore.campaigns.containsKey(id)) triggered.add(plotline.studyStore.campaigns.get(id));
            }
        }
        // The activity is captured now, so campaigns that the later check finds eligible are shown
        // on the activity that was resumed when track was called. Nothing is shown when no
        // activity is resumed or flows are off.
        Activity activity = plotline.getResumedActivity();
        if (!triggered.isEmpty() && activity != null && plotline.shouldEnableFlows) {
            // Eligible campaigns are presented with the event's name and properties; ineligible
            // ones are not used here.
            new EligibilityCheckTask(triggered, (eligible, ineligible) ->
                    ActivityContextHelper.presentCampaigns(eligible, eventName, props, null, activity)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Sets the current page, tells the page listener and inspects the page for anchored flows.
     */
    public static void trackPage(String pageName) {
        Plotline plotline = getInstance();
        // A null page is stored as the empty string.
        plotline.currentPage = pageName == null ? "" : pageName;
        if (plotline.currentPageListener != null) {
            // The listener is told of every page change, including a change to the empty page.
            plotline.currentPageListener.onUrl(plotline.currentPage);
        }
        if (plotline.elementSearchTask != null) {
            // The inspection for the old page is stopped as soon as the page changes, before any
            // new one starts.
            plotline.elementSearchTask.setStopped(true);
        }
        Activity activity = plotline.getResumedActivity();
        // With no resumed activity or an empty page, no new inspection starts, and the old one
        // stays stopped.
        if (activity != null && !plotline.currentPage.isEmpty()) {
            plotline.elementSearchTask = new PageInspectTask(plotline.currentPage);
            plotline.elementSearchTask.scheduleInspection(activity);
        }
    }

    /** The survey colours the server chose, over the defaults. */
    public static void setColor(JSONObject productColors) {
        new StyleUtils().applyStyleJson(productColors);
    }

    public void initialize(String apiKey, String userId) {
        this.apiKey = apiKey;
        // The user id is stored in the default attributes object rather than in a field of its
        // own.
        defaultAttributes.setUserIdentifier(userId);
    }

    public synchronized void initializeDb(Context context) {
        if (db == null) {
            // The application context is used so the database keeps no Activity alive; later calls
            // keep the first database.
            db = new UserDatabase(context.getApplicationContext());
        }
    }

    public UserDatabase getDb() {
        return db;
    }

    public boolean getInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public void registerInitCallback(InitHelper.InitCallback callback) {
        initCallbacks.add(callback);
    }

    public List<InitHelper.InitCallback> getInitCallbacks() {
        return initCallbacks;
    }

    public void clearCallBacks() {
        initCallbacks.clear();
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getLocale() {
        // The device locale as a BCP 47 tag, such as "en-US".
        return Locale.getDefault().toLanguageTag();
    }

    public String getIsTestUserHeader() {
        // The flag as the string "true" or "false".
        return String.valueOf(isTestUser);
    }

    public String getTestUserToken() {
        return testUserToken;
    }

    public boolean getIsTestUser() {
        return isTestUser;
    }

    /** Makes this user a test user, who can capture pages with the given token. */
    public void setTestUser(boolean isTestUser, String testUserToken) {
        this.isTestUser = isTestUser;
        this.testUserToken = testUserToken;
    }

    /** Logs the SDK's debug messages. */
    public void setShouldEnableDebug(boolean shouldEnableDebug) {
        this.shouldEnableDebug = shouldEnableDebug;
    }

    /** Shows no flows or surveys while set. */
    public void setShouldDisablePlotline(boolean shouldDisablePlotline) {
        this.shouldDisablePlotline = shouldDisablePlotline;
    }

    public String getEndpoint() {
        return endpoint;
    }

    /** The server's base URL, ending with "/". */
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getFramework() {
        return framework;
    }

    public void setDefaultAttributes(String appVersion, String sdkVersion) {
        defaultAttributes.appVersion = appVersion;
        defaultAttributes.sdkVersion = sdkVersion;
    }

    public SdkInfo getDefaultAttributes() {
        return defaultAttributes;
    }

    public boolean getShouldEnableDebug() {
        return shouldEnableDebug;
    }

    public boolean getShouldDisablePlotline() {
        return shouldDisablePlotline;
    }

    public boolean getShouldEnableFlows() {
        return shouldEnableFlows;
    }

    public void setShouldEnableFlows(boolean shouldEnableFlows) {
        this.shouldEnableFlows = shouldEnableFlows;
    }

    public boolean shouldRegisterAttributesEvents() {
        return shouldRegisterAttributesEvents;
    }

    public void setShouldRegisterAttributesEvents(boolean shouldRegister) {
        this.shouldRegisterAttributesEvents = shouldRegister;
    }

    public long getSearchIntervalMillis() {
        return searchIntervalMillis;
    }

    public void setSearchIntervalMillis(long searchIntervalMillis) {
        this.searchIntervalMillis = searchIntervalMillis;
    }

    public String getMetricEventsType() {
        return metricEventsType;
    }

    public void setMetricEventsType(String metricEventsType) {
        this.metricEventsType = metricEventsType;
    }

    public void setMetricEvents(Set<String> metricEvents) {
        // Stores the given set itself; track reads it on each call.
        this.metricEvents = metricEvents;
    }

    public void setEvents(Set<String> events) {
        // Replacing this set also replaces the record of registered names that track adds to.
        this.events = events;
    }

    public Set<String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Set<String> attributes) {
        this.attributes = attributes;
    }

    public void setCompositeCodeEventsMap(HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap) {
        this.compositeCodeEventsMap = compositeCodeEventsMap;
    }

    public FlowManager getFlowStore() {
        return flowStore;
    }

    public CampaignRegistry getStudyStore() {
        return studyStore;
    }

    public JourneyManager getJourneyStore() {
        return journeyStore;
    }

    public DecisionTask getDecisionTask() {
        return decisionTask;
    }

    public void setDecisionScheduler(DecisionTask decisionTask) {
        this.decisionTask = decisionTask;
    }

    public EventsBatchUploader getEventsBatchUploader() {
        return eventsBatchUploader;
    }

    public void setEventsBatchUploader(EventsBatchUploader eventsBatchUploader) {
        this.eventsBatchUploader = eventsBatchUploader;
    }

    public List<AttributeMonitor> getAttributeMonitors() {
        return attributeMonitors;
    }

    public boolean getStudyShown() {
        return studyShown;
    }

    public void setStudyShown(boolean studyShown) {
        this.studyShown = studyShown;
    }

    public String getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPageListener(FlowPresenter.UrlCallback listener) {
        this.currentPageListener = listener;
    }

    public Activity getResumedActivity() {
        // May be null; track and trackPage check for that before starting anything on it.
        return activityCallback.getActivity();
    }

    public HashSet<Fragment> getCurrentFragments() {
        return activityCallback.getFragments();
    }

    public PageInspectTask getElementSearchTask() {
        return elementSearchTask;
    }

    public Map<Pair<String, String>, Pair<RectF, Long>> getComposeCoordinates() {
        return composeCoordinates;
    }

    public Set<String> getComposeWidgets() {
        return composeWidgets;
    }

    public PlotlineRedirectListener getPlotlineRedirectListener() {
        return plotlineRedirectListener;
    }

    public void setPlotlineRedirectListener(PlotlineRedirectListener listener) {
        this.plotlineRedirectListener = listener;
    }

    public PlotlineRedirectUrlListener getPlotlineRedirectUrlListener() {
        return plotlineRedirectUrlListener;
    }

    public void setPlotlineRedirectUrlListener(PlotlineRedirectUrlListener listener) {
        this.plotlineRedirectUrlListener = listener;
    }

    public PlotlineEventListener getPlotlineEventListener() {
        return plotlineEventListener;
    }

    public void setPlotlineEventListener(PlotlineEventListener listener) {
        this.plotlineEventListener = listener;
    }
}
