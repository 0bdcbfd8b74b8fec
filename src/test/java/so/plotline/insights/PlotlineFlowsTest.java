/*
 * Robolectric tests of flow steps shown on a host activity. The static builders (styles, node,
 * action, step, card, flow) assemble the server's flow JSON and are reused by PlotlineExtrasTest.
 * setUp serves four flows: a shop modal whose END button leads to nextFlowId "wheel", a wheel
 * bottom sheet that tracks an event, a promo full-page modal that copies text, and a tooltip
 * ELEMENT flow triggered by the plain page. Tests either track the trigger event or call
 * FlowPresenter.showStudy through present(). They find views by walking the hierarchy, tap "Go",
 * and check saved actions, dialogs, clipboard and toasts.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.cocos2dx.cpp.Wait;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;
import so.plotline.insights.Models.FlowStep;
import so.plotline.server.PlotlineServer;

/** Flows the server sends, shown on a host activity and acted on. */
@RunWith(RobolectricTestRunner.class)
public class PlotlineFlowsTest {
    /** The page a plain Activity is tracked as. */
    static final String PAGE = "a:android.app.Activity";
    private PlotlineServer server;
    private Activity host;

    /**
     * A new object on each call, so one node's styles can be changed without touching the rest.
     */
    static JSONObject styles() throws Exception {
        return new JSONObject("{\"bgColor\":\"#FFFFFF\",\"borderSize\":1,\"borderColor\":\"#CCCCCC\",\"borderRadius\":8,\"fontSize\":14,"
                + "\"fontColor\":\"#111111\",\"fontSpacing\":0,\"fontWeight\":400,\"lineHeight\":0,\"textDecoration\":[],\"fontFamily\":\"\"}");
    }

    /**
     * Each node is a 200 by 60 box with 4 px padding, centred; its children go under "layouts",
     * and onAction is set only when given.
     */
    static JSONObject node(String type, String value, JSONObject onAction, JSONObject... children) throws Exception {
        JSONObject node = new JSONObject("{\"offsetX\":0,\"offsetY\":0,\"margin\":[0,0,0,0],\"padding\":[4,4,4,4],\"width\":200,"
                + "\"height\":60,\"alignX\":\"CENTER\",\"alignY\":\"CENTER\",\"layoutDirection\":\"VERTICAL\",\"layoutWeight\":1}");
        node.put("layoutType", type).put("value", value).put("styles", styles()).put("layouts", new JSONArray(children));
        if (onAction != null) node.put("onAction", onAction);
        return node;
    }

    static JSONObject action(String effect, String target) throws Exception {
        return new JSONObject().put("action", "tap").put("effect", effect).put("target", target).put("platform", "ANDROID");
    }

    /**
     * A step anchored to "anchor" with no delay, auto-dismiss, backdrop, close button or
     * animation, placed at the bottom.
     */
    static JSONObject step(String id, String type, JSONObject layout, String... triggers) throws Exception {
        JSONObject step = new JSONObject("{\"clientElementId\":\"anchor\",\"delay\":0,\"dismissAfter\":0,\"showBackdrop\":false,"
                + "\"backdropColor\":\"#000000\",\"showCloseButton\":false,\"closeButtonColor\":\"#000000\",\"closeButtonSize\":16,"
                + "\"position\":\"BOTTOM\",\"transitionIn\":\"\",\"transitionOut\":\"\",\"arrowHeight\":8,\"arrowWidth\":12,\"showAnimation\":false}");
        return step.put("stepId", id).put("stepType", type).put("layout", layout).put("triggerEvents", new JSONArray(triggers));
    }

    /** A card with a text and a button that acts as given. */
    static JSONObject card(String buttonEffect, String buttonTarget) throws Exception {
        // The "Go" text is what button() and tapGo() look for.
        return node("CONTAINER", "", null, node("TEXT", "Try the new board", null),
                node("BUTTON", "Go", action(buttonEffect, buttonTarget)));
    }

    static JSONObject flow(String id, String trigger, JSONObject step) throws Exception {
        return new JSONObject().put("flowId", id).put("flowType", "PAGE").put("clientElementId", "").put("triggerEvents", new JSONArray().put(trigger))
                .put("userFilters", new JSONArray()).put("steps", new JSONArray().put(step));
    }

    @Before
    public void setUp() throws Exception {
        // This list replaces the base config's flows. The tip flow's trigger is the page event
        // itself, and it anchors to the "anchor" element.
        JSONObject config = PlotlineCoreTest.config().put("flows", new JSONArray()
                .put(flow("shop", "open_shop", step("s1", "MODAL", card("END", ""), "open_shop")).put("nextFlowId", "wheel"))
                .put(flow("wheel", "spin", step("s2", "BOTTOMSHEET", card("TRACK_EVENT", "{\"eventName\":\"wheel_cta\"}"), "spin")))
                .put(flow("promo", "promo", step("s3", "FULLPAGEMODAL", card("COPY_TEXT", "{\"copyText\":\"PROMO50\",\"copyToast\":\"Copied\"}"), "promo")))
                .put(flow("tip", PAGE, step("t2", "TOOLTIP", card("END", ""), PAGE)).put("flowType", "ELEMENT").put("clientElementId", "anchor")));
        host = PlotlineCoreTest.start(server = new PlotlineServer(config));
    }

    @After
    public void tearDown() throws Exception {
        PlotlineCoreTest.stop(server);
    }

    /**
     * Depth-first from the root, root included; matches are appended to the given list, which is
     * returned.
     */
    static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /**
     * Buttons extend TextView, so they are found too; the first exact text match wins, else null.
     */
    static TextView button(View root, String text) {
        for (TextView view : find(root, TextView.class, new ArrayList<>())) {
            if (text.equals(view.getText().toString())) return view;
        }
        return null;
    }

    /**
     * True only while the presenter holds an overlay that is on screen.
     */
    private static boolean shown() {
        FlowPresenter.Overlay overlay = FlowPresenter.getInstance().presenter;
        return overlay != null && overlay.isShowing();
    }

    @Test
    public void triggeredFlowShowsAndItsActionLoadsTheNextFlow() throws Exception {
        Plotline.track("open_shop");
        Wait.until(PlotlineFlowsTest::shown);
        View decor = host.getWindow().getDecorView();
        button(decor, "Go").performClick();
        Wait.until(() -> server.received("/sdk/flow/save-action").toString().contains("\"actionType\":\"click\""));
        // END completes the flow, so isCompleted is true.
        assertTrue(server.received("/sdk/flow/save-action").toString().contains("\"flowId\":\"shop\",\"stepId\":\"s1\",\"actionType\":\"click\",\"action\":\"tap\",\"isCompleted\":true"));
        assertTrue(!FlowPresenter.getInstance().presenter.isShowing());
        // The shop flow's nextFlowId makes the SDK load "wheel" into the store.
        Wait.until(() -> Plotline.getInstance().getFlowStore().flowsById.containsKey("wheel"));
    }

    @Test
    public void sheetAndPageStepsActOnTheirButtons() throws Exception {
        Plotline.track("spin");
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();
        // A bottom sheet spans the full window width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, sheet.getWindow().getAttributes().width);
        button(sheet.getWindow().getDecorView(), "Go").performClick();
        Wait.until(() -> server.received("/sdk/event/register").toString().contains("wheel_cta"));

        Plotline.track("promo");
        // Waits for a new dialog, not the sheet still held.
        Wait.until(() -> ShadowDialog.getLatestDialog() != sheet && ShadowDialog.getLatestDialog().isShowing());
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Go").performClick();
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("PROMO50", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    }

    /**
     * JUnit makes a new instance per test, so this list starts empty in each test and collects
     * every present() within it.
     */
    private final List<String> flowCallbacks = new ArrayList<>();

    private void present(JSONObject stepJson) throws Exception {
        FlowStep step = new FlowStep(stepJson);
        assertTrue(step.isValid);
        // Cleared before each show, since present() runs several times in one test.
        Plotline.getInstance().setStudyShown(false);
        FlowPresenter.showStudy(host, step, new FlowPresenter.FlowStepCallback() {
            public void onFinished(String stepId) { flowCallbacks.add("finished " + stepId); }
            public void onSkip(String stepId, String target) { flowCallbacks.add("skip " + stepId + " to " + target); }
            public void onCallback(String stepId) { flowCallbacks.add("shown " + stepId); }
        });
        Wait.until(PlotlineFlowsTest::shown);
    }

    private void tapGo() {
        button(host.getWindow().getDecorView(), "Go").performClick();
    }

    @Test
    public void stepActionsActAndAreSaved() throws Exception {
        List<String> redirects = new ArrayList<>();
        Plotline.getInstance().setPlotlineRedirectUrlListener(redirects::add);
        present(step("a1", "MODAL", card("SKIP", "a3")));
        tapGo();
        present(step("a2", "MODAL", card("REDIRECT", "https://game.example/shop")));
        tapGo();
        present(step("a3", "MODAL", card("IDENTIFY_USER", "{\"vip\":\"yes\"}")));
        tapGo();
        // a1's SKIP reports a skip to a3; a2's REDIRECT only reaches the redirect listener; a3's
        // IDENTIFY_USER reports nothing back. None report finished.
        assertEquals(java.util.Arrays.asList("shown a1", "skip a1 to a3", "shown a2", "shown a3"), flowCallbacks);
        assertEquals(java.util.Arrays.asList("https://game.example/shop"), redirects);
        Wait.until(() -> server.received("/sdk/attribute/register").toString().contains("vip"));
        // One saved action per tap.
        Wait.until(() -> server.received("/sdk/flow/save-action").size() == 3);

        // With no tap, the timer runs the step's own action: here it tracks an event.
        JSONObject timed = step("a4", "MODAL", node("CONTAINER", "", action("TRACK_EVENT", "{\"eventName\":\"timer_done\"}"),
                node("TEXT", "Hurry", null))).put("dismissAfter", 1);
        present(timed);
        Wait.until(() -> server.received("/sdk/event/register").toString().contains("timer_done"));
    }

    @Test
    public void anchoredStepsShowAtTheirAnchor() throws Exception {
        // The tag matches the step's default clientElementId.
        TextView anchor = new TextView(host);
        anchor.setText("Dice");
        anchor.setTag("anchor");
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(anchor, new ViewGroup.LayoutParams(200, 100));
        // Laid out at 0 to 200, so the anchor's centre x is 100.
        anchor.layout(0, 0, 200, 100);
        // The window manager shows the app's window, as it does on a device.
        host.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        present(step("t1", "TOOLTIP", card("END", "")));
        assertNotNull(button(host.getWindow().getDecorView(), "Go"));
        // The bubble stays in the window, and its arrow points at the anchor's centre.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        View arrow = find(host.getWindow().getDecorView(), View.class, new ArrayList<>()).stream()
                .filter(view -> view.getBackground() instanceof so.plotline.insights.FlowViews.TooltipViews.TooltipArrowDrawable).findFirst().get();
        int[] at = new int[2];
        arrow.getLocationOnScreen(at);
        // The arrow's centre lines up with the anchor's centre at x 100.
        assertEquals(100, at[0] + arrow.getWidth() / 2);
        ((View) arrow.getParent()).getLocationOnScreen(at);
        // The bubble's container starts at the window's left edge.
        assertEquals(0, at[0]);
        FlowPresenter.getInstance().presenter.dismiss();

        present(step("c1", "COACHMARK", node("CONTAINER", "", null, node("TEXT", "Roll here", null), node("TEXT", "Tap the dice", null))));
        assertEquals(1, find(host.getWindow().getDecorView(), CoachmarkView.class, new ArrayList<>()).size());
        FlowPresenter.getInstance().presenter.dismiss();
        // A coachmark built without a step keeps its default colours.
        new so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkBuilder("Roll here", "Tap the dice").applyStory(null, host);

        present(step("b1", "BADGE", node("TEXT", "3", null)));
        assertTrue(FlowPresenter.getInstance().presenter.isShowing());
        FlowPresenter.getInstance().presenter.dismiss();
        // A badge value that is not a whole number still shows the badge.
        present(step("b2", "BADGE", node("TEXT", "3.5", null)));
        assertTrue(FlowPresenter.getInstance().presenter.isShowing());
        FlowPresenter.getInstance().presenter.dismiss();

        present(step("sp1", "SPOTLIGHT", card("END", "")).put("spotlightPadding", 4));
        assertEquals(1, find(host.getWindow().getDecorView(), so.plotline.insights.FlowViews.TooltipViews.SpotlightOverlayView.class, new ArrayList<>()).size());
        FlowPresenter.getInstance().presenter.dismiss();

        present(step("bn1", "BANNER", card("END", "")));
        assertNotNull(button(host.getWindow().getDecorView(), "Go"));
    }

    @Test
    public void pageTrackingShowsTheStepAtItsAnchorAndDismissesItWhenTheAnchorMoves() throws Exception {
        // Only created, so the anchor is in place before the page starts and becomes visible.
        org.robolectric.android.controller.ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity page = controller.get();
        TextView anchor = new TextView(page);
        anchor.setTag("anchor");
        ((ViewGroup) page.findViewById(android.R.id.content)).addView(anchor, new ViewGroup.LayoutParams(200, 100));
        controller.start().resume().visible();
        page.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // A plain Activity is tracked as PAGE, the tip flow's trigger.
        assertEquals(PAGE, Plotline.getInstance().getCurrentPage());
        passTime(PlotlineFlowsTest::shown);
        assertEquals("t2", FlowPresenter.getCurrentStudyId());

        // Moving the anchor 400 px down must make the inspection dismiss the tooltip.
        anchor.setTranslationY(400);
        passTime(() -> !FlowPresenter.getInstance().presenter.isShowing());
    }

    /** Lets the page inspection, which polls each second, run until the condition holds. */
    static void passTime(java.util.function.BooleanSupplier condition) throws Exception {
        // At most 200 rounds of 250 ms looper time (50 s of clock) plus 20 ms real sleeps, so work
        // on other threads can finish.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void everyVideoOfAStepIsPreloadedAndSized() throws Exception {
        server.host("/v/a.mp4", "first".getBytes());
        server.host("/v/b.mp4", "second".getBytes());
        // Metadata is keyed by the cache file path the preloader writes to, and is registered
        // before preloading starts.
        String cached = so.plotline.insights.FlowViews.ViewUtils.getCacheFilePath(host, server.url() + "v/a.mp4");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(cached, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(cached, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "180");
        FlowStep step = new FlowStep(step("v1", "MODAL", node("CONTAINER", "", null,
                node("VIDEO", server.url() + "v/a.mp4", null), node("VIDEO", server.url() + "v/b.mp4", null))));
        List<String> done = new ArrayList<>();
        so.plotline.insights.Helpers.AssetPreloader.preloadAssets(host, step, () -> done.add("preloaded"));
        Wait.until(() -> !done.isEmpty());
        assertEquals(320, step.layout.layouts.get(0).videoSettings.videoWidth);
        assertEquals(320, step.layout.layouts.get(1).videoSettings.videoWidth);
    }

    @Test
    public void centredStepTypesShow() throws Exception {
        // An image value can be a local file path.
        String image = new java.io.File("src/main/res/drawable/ic_notif_big.png").getAbsolutePath();
        present(step("f1", "FLOATER", node("CONTAINER", "", null, node("IMAGE", image, null), node("IMAGE", image, null))));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        FlowPresenter.getInstance().presenter.dismiss();

        // Rounded sheets and pages without a valid background colour still show.
        JSONObject plain = card("END", "");
        // An empty colour is not a valid background.
        plain.getJSONObject("styles").put("bgColor", "");
        present(step("fp2", "FULLPAGEMODAL", plain));
        FlowPresenter.getInstance().presenter.dismiss();
        present(step("bs2", "BOTTOMSHEET", plain));
        FlowPresenter.getInstance().presenter.dismiss();

        // A grid holding a carousel is laid out.
        present(step("g1", "MODAL", node("CONTAINER", "", null, node("GRID", "", null,
                node("CAROUSEL", "", null, node("TEXT", "One", null), node("TEXT", "Two", null), node("TEXT", "Three", null))
                        .put("carouselSettings", new JSONObject("{\"activeSize\":8,\"inactiveSize\":6,\"indicatorSpacing\":4,\"activeColor\":\"#111111\","
                                + "\"inactiveColor\":\"#CCCCCC\",\"selectedIndex\":0,\"indicatorTopMargin\":4,\"indicatorBottomMargin\":4,"
                                + "\"autoScroll\":true,\"autoScrollDelay\":1000,\"showIndicators\":true}")))
                .put("gridSettings", new JSONObject("{\"numCols\":1,\"numRows\":1,\"hSpacing\":8,\"vSpacing\":8}")))));
        // Measuring lays out the grid and carousel so their pages exist.
        host.getWindow().getDecorView().measure(0, 0);
        assertNotNull(button(host.getWindow().getDecorView(), "One"));
        // A page holder bound again to another page holds that page alone.
        androidx.viewpager2.widget.ViewPager2 pager = find(host.getWindow().getDecorView(), androidx.viewpager2.widget.ViewPager2.class, new ArrayList<>()).get(0);
        so.plotline.insights.FlowViews.Carousel.CarouselAdapter pages = (so.plotline.insights.FlowViews.Carousel.CarouselAdapter) pager.getAdapter();
        so.plotline.insights.FlowViews.Carousel.CarouselAdapter.PageViewHolder holder = pages.onCreateViewHolder(pager, 0);
        pages.onBindViewHolder(holder, 0);
        pages.onBindViewHolder(holder, 1);
        // Binding clears the holder first, so it keeps one page, not two.
        assertEquals(1, holder.container.getChildCount());
        // Auto-scroll moves one page per delay, however often the page was chosen, and stops
        // with the step.
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Three pages: moving to 1 then 2 leaves one 1000 ms delay pending, which wraps 2 to 0.
        assertEquals(0, pager.getCurrentItem());
        FlowPresenter.getInstance().presenter.dismiss();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(5000, java.util.concurrent.TimeUnit.MILLISECONDS);
        // After dismissal, 5000 ms pass with no move.
        assertEquals(0, pager.getCurrentItem());

        // A video view takes its controls before its surface comes and after it goes.
        so.plotline.insights.FlowViews.VideoTextureView video = new so.plotline.insights.FlowViews.VideoTextureView(host, null, true, true);
        video.mute();
        // A player is assigned before the surface is destroyed, so the controls below run without
        // a surface.
        video.mediaPlayer = new android.media.MediaPlayer();
        video.onSurfaceTextureDestroyed(null);
        video.play();
        video.unmute();

        // The picture-in-picture step shows in a dialog window.
        present(step("p1", "PIPVIDEO", card("END", "")));
        assertNotNull(button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Go"));
        FlowPresenter.getInstance().presenter.dismiss();

        present(step("m1", "MODAL", node("CONTAINER", "", null,
                node("CAROUSEL", "", null, node("TEXT", "Page one", null), node("TEXT", "Page two", null)),
                node("WEBVIEW", "https://game.example/rules", null))));
        View decor = host.getWindow().getDecorView();
        assertEquals(1, find(decor, so.plotline.insights.FlowViews.Carousel.CarouselView.class, new ArrayList<>()).size());
        assertNotNull(button(decor, "Page one"));
        android.webkit.WebView web = find(decor, android.webkit.WebView.class, new ArrayList<>()).get(0);
        // A WEBVIEW node loads its value as the URL.
        assertEquals("https://game.example/rules", shadowOf(web).getLastLoadedUrl());
    }
}
