/*
 * Robolectric tests for a widget placed in a host layout, the test-user floating button with its
 * drag and page capture, the WebView JavaScript bridge in both directions, and font loading from
 * four sources. setUp reuses PlotlineCoreTest's config and lifecycle and PlotlineFlowsTest's JSON
 * builders, adding one widget bound to "lobby_banner". Results are read from the requests the
 * local server recorded, from callbacks, and from Robolectric shadows.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.cocos2dx.cpp.Wait;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.FontLoader;
import so.plotline.insights.Helpers.WebBridge;
import so.plotline.insights.Models.ElementStyles;
import so.plotline.insights.Models.SurveyEntry;
import so.plotline.server.PlotlineServer;

/** Widgets, a test user's page capture, the web bridge and fonts. */
@RunWith(RobolectricTestRunner.class)
public class PlotlineExtrasTest {
    private PlotlineServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        // A widget step whose "Go" button tracks widget_cta.
        JSONObject step = PlotlineFlowsTest.step("ws1", "WIDGET", PlotlineFlowsTest.card("TRACK_EVENT", "{\"eventName\":\"widget_cta\"}")).put("clientElementId", "lobby_banner");
        // Widget w1 has no user filters, so it applies to every user.
        JSONObject config = PlotlineCoreTest.config().put("widgets", new JSONArray().put(new JSONObject()
                .put("widgetId", "w1").put("clientElementId", "lobby_banner").put("userFilters", new JSONArray()).put("widgetStep", step)));
        host = PlotlineCoreTest.start(server = new PlotlineServer(config));
    }

    @After
    public void tearDown() throws Exception {
        PlotlineCoreTest.stop(server);
    }

    @Test
    public void widgetInAHostLayoutShowsTheDataTheServerSent() throws Exception {
        // The widget's data must be stored before the view is made, so the view finds it.
        Wait.until(() -> Plotline.getInstance().getDb().widgetDataDao().findWidgetData("lobby_banner") != null);
        PlotlineWidget widget = new PlotlineWidget(host, "lobby_banner");
        host.setContentView(widget);
        Wait.until(() -> PlotlineFlowsTest.button(widget, "Try the new board") != null);
        PlotlineFlowsTest.button(widget, "Go").performClick();
        // The saved action names the widget id as the flow and its step as the step.
        Wait.until(() -> server.received("/sdk/flow/save-action").toString().contains("\"flowId\":\"w1\",\"stepId\":\"ws1\",\"actionType\":\"click\""));
        // The tap's effect runs, as a flow step's does: here it tracks an event.
        Wait.until(() -> server.received("/sdk/event/register").toString().contains("widget_cta"));
    }

    /**
     * Down and event times of 0 and no meta state; the event goes straight to the view.
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void testUserDragsTheDebugButtonAndCapturesThePage() throws Exception {
        // In test-user mode, each new activity gets the floating debug button.
        Plotline.getInstance().setTestUser(true, "token-3");
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        View button = page.findViewById(R.id.plotlinefloatingbutton);
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        // A move of 100 by 50 px from the down point counts as a drag.
        touch(button, MotionEvent.ACTION_MOVE, 110, 60);
        touch(button, MotionEvent.ACTION_UP, 110, 60);
        // The button's final position is kept on the presenter.
        assertEquals(button.getX(), FlowPresenter.getInstance().overrideX, 0);
        assertEquals(button.getY(), FlowPresenter.getInstance().overrideY, 0);
        // A drag does not capture the page.
        assertTrue(server.received("/sdk/page/get-upload-url").isEmpty());

        // A tap without a drag captures the page.
        touch(button, MotionEvent.ACTION_DOWN, 110, 60);
        touch(button, MotionEvent.ACTION_UP, 110, 60);
        Wait.until(() -> server.received("/sdk/page/register").size() == 1);
        // The uploaded image body is non-empty.
        assertTrue(server.received("/upload/pages/1.png").get(0).getLong("bytes") > 0);
        assertEquals("pages/1.png", server.received("/sdk/page/register").get(0).getString("pageImage"));
        assertEquals("Screenshot Capture Successful", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, button.getVisibility());
        // The local screenshot file is deleted once the capture is done.
        Wait.until(() -> !new File(page.getFilesDir(), "lumcsbtjdersaxql.png").exists());
    }

    /**
     * Runs the posted JavaScript call, then pulls the numeric request id that follows "call(" in
     * the last URL loaded into the WebView.
     */
    private static String requestId(WebView web, String call) {
        ShadowLooper.idleMainLooper();
        Matcher matcher = Pattern.compile(call + "\\((\\d+)").matcher(shadowOf(web).getLastLoadedUrl());
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    @Test
    public void webPageReachesPlotlineThroughTheBridgeAndAnswersElementRequests() throws Exception {
        WebView web = new WebView(host);
        host.setContentView(web);
        WebBridge.getInstance().initializeBridge(web, host);
        assertTrue(WebBridge.isOnCurrentPage());
        // The interface registered under "Plotline" is what the page's script calls.
        WebBridge.JsInterface page = (WebBridge.JsInterface) shadowOf(web).getJavascriptInterface("Plotline");
        page.track("news_opened", "{\"tab\":\"events\"}");
        page.identify("{\"level\":12}");
        Wait.until(() -> server.received("/sdk/event/register").toString().contains("news_opened"));
        Wait.until(() -> server.received("/sdk/attribute/register").toString().contains("level"));

        List<Object> results = new ArrayList<>();
        WebBridge.Callback2 callback = new WebBridge.Callback2() {
            public void onAllElementsResult(JSONArray result) { results.add(result); }
            public void onViewsPresenceResult(List<ElementSearchObject> result) { results.add(result); }
            public void onPositionResult(RectF rect) { results.add(rect); }
        };
        WebBridge.requestViewPosition("example.com", "hero", callback);
        // The page answers with the id taken from the request. The rect is in dp: x 10, y 20,
        // width 30, height 40 give left 10, top 20, right 40, bottom 60, each converted to px.
        page.viewPosition(requestId(web, "viewPosition"), "{\"x\":10,\"y\":20,\"width\":30,\"height\":40}");
        WebBridge.requestAllElements(callback);
        page.allElements(requestId(web, "allElements"), "[{\"clientElementId\":\"hero\"}]");
        Wait.until(() -> results.size() == 2);
        // Results arrive in request order: the rect first, then the element list.
        assertEquals("hero", ((JSONArray) results.get(1)).getJSONObject(0).getString("clientElementId"));
        assertEquals(new RectF(ViewUtils.dpToPx(10), ViewUtils.dpToPx(20), ViewUtils.dpToPx(40), ViewUtils.dpToPx(60)), results.get(0));

        // Requests the page never answered give way to new ones.
        for (int i = 0; i < 11; i++) WebBridge.requestAllElements(callback);
        WebBridge.requestViewPosition("example.com", "hero", callback);
        page.viewPosition(requestId(web, "viewPosition"), "{\"x\":10,\"y\":20,\"width\":30,\"height\":40}");
        Wait.until(() -> results.size() == 3);

        // An element with no page id comes back whole from the page.
        ElementSearchObject sought = new ElementSearchObject("f1", null, "example.com", "hero", null);
        sought.setActiveFlow(true);
        WebBridge.requestViewsPresence(java.util.Collections.singletonList(sought), callback);
        String presenceId = requestId(web, "areViewsPresentJS");
        String present = shadowOf(web).getLastLoadedUrl();
        // Extracts the element array the bridge wrote into the URL and returns it as the page's
        // answer.
        page.areViewsPresentJS(presenceId, present.substring(present.indexOf("[{"), present.indexOf("}];") + 2));
        Wait.until(() -> results.size() == 4);
        ElementSearchObject found = ((List<ElementSearchObject>) results.get(3)).get(0);
        assertEquals("hero", found.clientElementId);
        // The flag set on the sought element survives the round trip.
        assertTrue(found.isActiveFlow);
    }

    @Test
    public void fontsLoadFromAssetsResourcesOrAUrlAndElseFromTheProvider() throws Exception {
        server.host("/fonts/Serif.ttf", Files.readAllBytes(Paths.get("src/test/res/font/dejavu_serif.ttf")));
        Map<String, Typeface> loaded = new HashMap<>();
        // An asset font, a resource font, a URL font and a name that matches nothing; entries are
        // keyed by name plus URL.
        String[][] fonts = {{"DejaVuSansMono", ""}, {"dejavu_serif", ""}, {"", server.url() + "fonts/Serif.ttf"}, {"Unknown", ""}};
        for (String[] font : fonts) {
            ElementStyles styles = new ElementStyles();
            styles.fontFamily = font[0];
            styles.fontUrl = font[1];
            FontLoader.loadTypeface(host, new SurveyEntry(styles), typeface -> loaded.put(font[0] + font[1], typeface));
        }
        // HashMap counts null values, so the unknown font's null result is counted too.
        Wait.until(() -> loaded.size() == fonts.length);
        assertNotNull(loaded.get("DejaVuSansMono"));
        assertNotNull(loaded.get("dejavu_serif"));
        assertNotNull(loaded.get(server.url() + "fonts/Serif.ttf"));
        assertNull(loaded.get("Unknown"));
    }
}
