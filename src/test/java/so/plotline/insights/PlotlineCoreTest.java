/*
 * Robolectric tests of the SDK's core: init and its patch on re-init, identify, batched event
 * upload and event registration, composite-event triggering, eligibility filters, page scroll
 * listening and decision flows. start() gives each test a fresh SDK by clearing its singletons,
 * pointing it at a local PlotlineServer and waiting for init. stop() flushes pending events, stops
 * the decision task and closes the server. config() is the init response that server returns, and
 * the other test classes in this package reuse config, start and stop. Assertions read the JSON
 * bodies the server recorded per path, polling with Wait.until until the SDK's work has landed.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.cocos2dx.cpp.Wait;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import so.plotline.insights.Database.InitDataTask;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Journey;
import so.plotline.server.PlotlineServer;

@RunWith(RobolectricTestRunner.class)
public class PlotlineCoreTest {
    private PlotlineServer server;
    /**
     * An activity built once init has finished; the scroll test dispatches on its window.
     */
    private Activity host;

    /**
     * A new object on each call, so callers can put() their own flows or widgets without touching
     * other tests. Filters are in postfix order, operands before their OPERATOR: "Big purchase" is
     * a purchase whose amount is over 100 OR has a coupon. win3 needs at least three match_won
     * events, and gold and silver are DECISION flows of journey j1 keyed on the plan attribute.
     * Batches hold 3 events.
     */
    static JSONObject config() throws Exception {
        return new JSONObject("{"
                + "\"events\":[\"level_up\"],\"attributes\":[\"plan\"],"
                + "\"studies\":[],"
                + "\"compositeCodeEvents\":[{\"codeEventName\":\"purchase\",\"name\":\"Big purchase\",\"type\":\"COMPOSITE_CODE_EVENT\","
                + "  \"propertyFilters\":[{\"type\":\"PROPERTY\",\"key\":\"amount\",\"relation\":\"GREATER_THAN\",\"value\":\"100\"},"
                + "    {\"type\":\"PROPERTY\",\"key\":\"coupon\",\"relation\":\"EXISTS\"},{\"type\":\"OPERATOR\",\"operator\":\"OR\"}]}],"
                + "\"journeys\":[{\"journeyId\":\"j1\",\"triggerEvents\":[],\"userFilters\":[]}],\"decisionTaskInterval\":1,"
                + "\"flows\":["
                + "  {\"flowId\":\"big\",\"flowType\":\"PAGE\",\"clientElementId\":\"\",\"triggerEvents\":[\"Big purchase\"],\"userFilters\":[]},"
                + "  {\"flowId\":\"win3\",\"flowType\":\"PAGE\",\"clientElementId\":\"\",\"triggerEvents\":[\"match_won\"],"
                + "   \"userFilters\":[{\"type\":\"EVENT\",\"key\":\"match_won\",\"aggregate\":\"COUNT\",\"relation\":\"GREATER_THAN_OR_EQUALS\",\"value\":\"3\"}]},"
                + "  {\"flowId\":\"gold\",\"flowType\":\"DECISION\",\"clientElementId\":\"\",\"triggerEvents\":[],\"journeyId\":\"j1\","
                + "   \"userFilters\":[{\"type\":\"ATTRIBUTE\",\"key\":\"plan\",\"relation\":\"EQUALS\",\"value\":\"gold\"}]},"
                + "  {\"flowId\":\"silver\",\"flowType\":\"DECISION\",\"clientElementId\":\"\",\"triggerEvents\":[],\"journeyId\":\"j1\","
                + "   \"userFilters\":[{\"type\":\"ATTRIBUTE\",\"key\":\"plan\",\"relation\":\"EQUALS\",\"value\":\"silver\"}]}],"
                + "\"metricEventsType\":\"ALL\",\"maxEventsBatch\":3,\"maxEventsWaitTime\":2}");
    }

    /** A fresh SDK, as a new app process has, started by the host app against the stand-in; returns a host activity. */
    static Activity start(PlotlineServer server) throws Exception {
        // Without clearing these statics, the next test would reuse the SDK, presenter, bridge and
        // HTTP clients bound to the previous test's closed server.
        Field instance = Plotline.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        FlowPresenter.mInstance = null;
        so.plotline.insights.Helpers.WebBridge.instance = null;
        so.plotline.insights.Network.RetrofitClients.shortTimeoutRetrofit = null;
        so.plotline.insights.Network.RetrofitClients.longTimeoutRetrofit = null;
        // Set before init so the very first request goes to the local server.
        Plotline.getInstance().setEndpoint(server.url());
        Plotline.init((Application) RuntimeEnvironment.getApplication(), "api-key-1", "user-7");
        // Tests start only once the init response has been applied.
        Wait.until(() -> Plotline.getInstance().getInitialized());
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Before
    public void setUp() throws Exception {
        server = new PlotlineServer(config());
        host = start(server);
        assertNotNull(host);
    }

    @After
    public void tearDown() throws Exception {
        stop(server);
    }

    /** The SDK's timers end with its process; here the next test starts a new SDK. */
    static void stop(PlotlineServer server) throws Exception {
        // Flushed first, while the server still listens, so pending events are not sent to a
        // closed port.
        so.plotline.insights.Tasks.EventsBatchUploader.flushAll();
        so.plotline.insights.Tasks.DecisionTask.stopDecisionTask();
        server.close();
    }

    @Test
    public void initFillsTheStoresAndAppliesPatches() throws Exception {
        Plotline plotline = Plotline.getInstance();
        assertEquals("api-key-1", plotline.getApiKey());
        assertTrue(plotline.getFlowStore().flowsById.containsKey("big"));
        assertTrue(plotline.getAttributes().contains("plan"));
        assertNotNull(plotline.getDecisionTask());
        assertNotNull(plotline.getEventsBatchUploader());
        // The first init has no stored copy to send back.
        assertFalse(server.received("/sdk/init").get(0).has("oldResponseBody"));

        // The next init sends the stored copy back and gets a patch; the callbacks waiting for it run.
        JSONObject changed = config().put("attributes", new JSONArray().put("plan").put("country"));
        server.setConfig(changed);
        AtomicReference<String> ran = new AtomicReference<>();
        // The flag is cleared before the callback is registered, so the callback waits for the
        // init started next.
        plotline.setInitialized(false);
        plotline.registerInitCallback(() -> ran.set("init done"));
        // Re-runs init on the same SDK without clearing anything, so the copy stored by the first
        // init is still there to send.
        InitHelper.startTask(RuntimeEnvironment.getApplication(), "api-key-1", "user-7");
        Wait.until(() -> "init done".equals(ran.get()));
        // Request index 1 is this second init, and it carries the stored copy.
        assertTrue(server.received("/sdk/init").get(1).has("oldResponseBody"));
        assertTrue(plotline.getAttributes().contains("country"));
        // The stored data after patching must equal the server's new config in full; both sides
        // are reparsed so the comparison uses the same serialisation.
        assertEquals(changed.toString(), new JSONObject(InitDataTask.getStoredInitData()).toString());
    }

    @Test
    public void identifyStoresAndRegistersAttributes() throws Exception {
        // "plan" is already listed in the config's attributes; "age" is not.
        Plotline.identify(new JSONObject().put("plan", "gold").put("age", 30));
        Wait.until(() -> server.received("/sdk/attribute/register").toString().contains("age"));
        Wait.until(() -> Plotline.getInstance().getDb().attributeDao().findByName("plan") != null);
        assertEquals("gold", Plotline.getInstance().getDb().attributeDao().findByName("plan").value);
        // Only unknown attributes are registered, so "plan" never appears in a register body.
        assertFalse(server.received("/sdk/attribute/register").toString().contains("\"plan\""));
    }

    @Test
    public void eventsReachTheServerInBatches() throws Exception {
        so.plotline.insights.Tasks.EventsBatchUploader uploader = Plotline.getInstance().getEventsBatchUploader();
        // The events init and the two decision flows queued go out when the wait time passes.
        Wait.until(() -> {
            String sentSoFar = server.received("/sdk/event/track").toString();
            return sentSoFar.contains("Default: App Open") && sentSoFar.contains("$identify")
                    && sentSoFar.split("Plotline Flow Action", -1).length == 3;
        });
        // The next request, if any, will sit at this index.
        int sent = server.received("/sdk/event/track").size();
        // A full batch goes out at once (the timer is held off meanwhile).
        uploader.lock.lock();
        try {
            Plotline.track("level_up", new JSONObject().put("level", 4));
            Plotline.track("shop_opened");
            Plotline.track("level_up", new JSONObject().put("level", 5));
        } finally {
            uploader.lock.unlock();
        }
        Wait.until(() -> server.received("/sdk/event/track").size() == sent + 1);
        JSONArray batch = server.received("/sdk/event/track").get(sent).getJSONArray("eventsData");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < batch.length(); i++) {
            names.add(batch.getJSONObject(i).getString("eventName"));
        }
        // Sorted because the order within a batch is not asserted.
        java.util.Collections.sort(names);
        assertEquals(Arrays.asList("level_up", "level_up", "shop_opened"), names);
        // A new event name is registered with the server.
        Wait.until(() -> server.received("/sdk/event/register").toString().contains("shop_opened"));

        // A flush sends what is pending at once, before the timer stops.
        uploader.lock.lock();
        try {
            // One event, below the batch size, which only a flush sends before the timer.
            Plotline.track("match_won");
            so.plotline.insights.Tasks.EventsBatchUploader.flushAll();
        } finally {
            uploader.lock.unlock();
        }
        Wait.until(() -> server.received("/sdk/event/track").toString().contains("match_won"));
    }

    @Test
    public void eventsTriggerFlowsMatchedOnTheirProperties() throws Exception {
        // "99" fails the over-100 filter and has no coupon, so only the second purchase becomes a
        // Big purchase and triggers the "big" flow.
        Plotline.track("purchase", new JSONObject().put("amount", "99"));
        Plotline.track("purchase", new JSONObject().put("amount", "250"));
        Wait.until(() -> server.received("/sdk/campaign/trigger").size() == 1);
        JSONObject trigger = server.received("/sdk/campaign/trigger").get(0);
        assertEquals("big", trigger.getJSONArray("flowIds").getString(0));
        // The trigger carries the properties of the event that fired it.
        assertEquals("250", trigger.getJSONObject("properties").getString("amount"));
    }

    @Test
    public void aTrackedEventsCheckCountsItsOwnUse() throws Exception {
        // The count checked includes the event being tracked: only the third match_won reaches 3,
        // so a single trigger carries won=3.
        for (int won = 1; won <= 3; won++) {
            Plotline.track("match_won", new JSONObject().put("won", won));
        }
        Wait.until(() -> !server.received("/sdk/campaign/trigger").isEmpty());
        assertEquals(1, server.received("/sdk/campaign/trigger").size());
        assertEquals(3, server.received("/sdk/campaign/trigger").get(0).getJSONObject("properties").getInt("won"));
    }

    @Test
    public void pagesLeftBehindStopListeningForScrolls() throws Exception {
        // Debug mode makes the SDK log scroll handling under the "Plotline" tag.
        Plotline.getInstance().setShouldEnableDebug(true);
        Plotline.trackPage("lobby");
        Plotline.trackPage("shop");
        // Runs the main-thread work queued by the two page changes.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Cleared so only logs from the scroll below are counted.
        org.robolectric.shadows.ShadowLog.clear();
        // dispatchOnScrollChanged is hidden API, so it is reached by reflection.
        java.lang.reflect.Method scrolled = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        scrolled.setAccessible(true);
        scrolled.invoke(host.getWindow().getDecorView().getViewTreeObserver());
        // A single "Scrolled" log shows that the lobby page no longer listens and only the shop
        // page reacts.
        assertEquals(1, org.robolectric.shadows.ShadowLog.getLogsForTag("Plotline").stream().filter(log -> log.msg.endsWith("Scrolled")).count());
    }

    /**
     * Wraps the filters in a probe journey with no triggers and runs the campaign check. It
     * returns true when the journey lands in the first (yes) list. The reference stays null until
     * the callback runs, which is what the wait polls.
     */
    private boolean eligible(String filtersJson) throws Exception {
        JSONObject journey = new JSONObject().put("journeyId", "probe").put("triggerEvents", new JSONArray())
                .put("userFilters", new JSONArray(filtersJson));
        AtomicReference<Boolean> result = new AtomicReference<>();
        Campaign.startAsync(Arrays.asList(new Journey(journey)), (yes, no) -> result.set(!yes.isEmpty()));
        Wait.until(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void eligibilityRulesDecideCampaigns() throws Exception {
        // The level is sent as the string "12".
        Plotline.identify(new JSONObject().put("plan", "gold").put("level", "12"));
        // Quick repeats each count.
        Plotline.track("level_up");
        Plotline.track("level_up");
        // Both level_up events and the level attribute must be stored before any filter is
        // checked.
        Wait.until(() -> {
            so.plotline.insights.Database.EventStats stats = Plotline.getInstance().getDb().eventDao().findByName("level_up");
            return stats != null && stats.count == 2 && Plotline.getInstance().getDb().attributeDao().findByName("level") != null;
        });
        String gold = "{\"type\":\"ATTRIBUTE\",\"key\":\"plan\",\"relation\":\"EQUALS\",\"value\":\"gold\"}";
        String silver = "{\"type\":\"ATTRIBUTE\",\"key\":\"plan\",\"relation\":\"EQUALS\",\"value\":\"silver\"}";
        String levelOver9 = "{\"type\":\"ATTRIBUTE\",\"key\":\"level\",\"relation\":\"GREATER_THAN\",\"value\":\"9\"}";
        String twice = "{\"type\":\"EVENT\",\"key\":\"level_up\",\"aggregate\":\"COUNT\",\"relation\":\"EQUALS\",\"value\":\"2\"}";
        String thrice = "{\"type\":\"EVENT\",\"key\":\"level_up\",\"aggregate\":\"COUNT\",\"relation\":\"GREATER_THAN\",\"value\":\"2\"}";
        String inTheLastHour = "{\"type\":\"EVENT\",\"key\":\"level_up\",\"aggregate\":\"LAST_USED\",\"relation\":\"LESS_THAN\",\"value\":\"3600000\"}";
        String past = "{\"type\":\"TIMESTAMP\",\"relation\":\"GREATER_THAN\",\"value\":\"1000\"}";
        String and = "{\"type\":\"OPERATOR\",\"operator\":\"AND\"}";
        String or = "{\"type\":\"OPERATOR\",\"operator\":\"OR\"}";
        // A journey with no filters is always eligible.
        assertTrue(eligible("[]"));
        // Postfix: gold AND twice holds, since plan is gold and level_up was counted twice.
        assertTrue(eligible("[" + gold + "," + twice + "," + and + "]"));
        assertFalse(eligible("[" + silver + "," + twice + "," + and + "]"));
        assertTrue(eligible("[" + silver + "," + twice + "," + or + "]"));
        // A count of 2 is not greater than 2.
        assertFalse(eligible("[" + thrice + "]"));
        // Numbers compare as numbers: "12" is greater than "9".
        assertTrue(eligible("[" + levelOver9 + "," + inTheLastHour + "," + and + "," + past + "," + and + "]"));
        // A filter with no relation or value makes the journey ineligible.
        assertFalse(eligible("[{\"type\":\"ATTRIBUTE\",\"key\":\"plan\"}]"));
    }

    @Test
    public void decisionFlowsReportYesOrNo() throws Exception {
        Plotline.identify(new JSONObject().put("plan", "gold"));
        Wait.until(() -> Plotline.getInstance().getDb().attributeDao().findByName("plan") != null);
        // Each decision flow of journey j1 saves one action, so two are awaited.
        Wait.until(() -> server.received("/sdk/flow/save-action").size() >= 2);
        String actions = server.received("/sdk/flow/save-action").toString();
        // The user's plan is gold, so "gold" answers yes and "silver" no; neither decision
        // completes its flow.
        assertTrue(actions, actions.contains("{\"flowId\":\"gold\",\"actionType\":\"decision\",\"action\":\"yes\",\"isCompleted\":false,\"journeyId\":\"j1\"}"));
        assertTrue(actions, actions.contains("{\"flowId\":\"silver\",\"actionType\":\"decision\",\"action\":\"no\",\"isCompleted\":false,\"journeyId\":\"j1\"}"));
    }
}
