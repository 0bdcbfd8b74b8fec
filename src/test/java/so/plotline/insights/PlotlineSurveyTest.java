/*
 * Runs survey flows end to end under Robolectric against a PlotlineServer whose config holds two
 * studies. setUp builds that config from the static JSON builders, starts the host activity
 * through PlotlineCoreTest.start and keeps the server, and tearDown stops it. Each test fires a
 * track event, waits for the FeedbackDialog sheet to show a given question, taps its views, then
 * checks the bodies the server received on its save-response, event and attribute endpoints. The
 * helpers share the server field and read the sheet from ShadowDialog's latest dialog.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.cocos2dx.cpp.Wait;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import so.plotline.insights.Modal.FeedbackDialog;
import so.plotline.insights.Modal.ThankYouView;
import so.plotline.server.PlotlineServer;

/** Surveys the server sends on a trigger, answered question by question in the bottom sheet. */
@RunWith(RobolectricTestRunner.class)
public class PlotlineSurveyTest {
    /**
     * Queried by saved() and by the waits on received requests.
     */
    private PlotlineServer server;
    /**
     * Used to build drawables and to read the activity started by a redirect.
     */
    private Activity host;

    /**
     * Starts from fixed defaults (scale 0 to 10, a Send button) and overrides the rest. The
     * question text equals its id, which is how showing() finds it. Options and onAction are
     * parsed from JSON strings, so malformed text throws here.
     */
    static JSONObject question(String id, String type, String options, String onAction) throws Exception {
        return new JSONObject("{\"description\":\"\",\"buttonText\":\"Send\",\"textPlaceholder\":\"Tell us\","
                + "\"scaleRangeStart\":0,\"scaleRangeEnd\":10,\"lowLabel\":\"No\",\"highLabel\":\"Yes\",\"requestPermission\":false,\"maxRecordingTime\":0}")
                .put("questionId", id).put("questionText", id).put("questionType", type).put("options", new JSONArray(options)).put("onAction", new JSONArray(onAction));
    }

    /**
     * Leaves out the target when it is null; otherwise quote() makes it a string, even when it
     * holds JSON. For example, rule("2", "SKIP", "q3") gives
     * {"action":"2","effect":"SKIP","platform":"ANDROID","target":"q3"}.
     */
    static String rule(String action, String effect, String target) {
        return "{\"action\":\"" + action + "\",\"effect\":\"" + effect + "\",\"platform\":\"ANDROID\""
                + (target == null ? "" : ",\"target\":" + JSONObject.quote(target)) + "}";
    }

    /**
     * Each study has one trigger event, no user filters, and its questions in the order given.
     */
    static JSONObject study(String id, String trigger, JSONObject... questions) throws Exception {
        return new JSONObject().put("studyId", id).put("triggerEvents", new JSONArray().put(trigger)).put("userFilters", new JSONArray())
                .put("thankYouText", "Thanks!").put("questions", new JSONArray(questions));
    }

    @Before
    public void setUp() throws Exception {
        String choices = "[{\"optionId\":\"o1\",\"optionText\":\"Maps\"},{\"optionId\":\"o2\",\"optionText\":\"Modes\"},{\"optionId\":\"o3\",\"optionText\":\"Skins\",\"icon\":{\"url\":\"skins.png\"}}]";
        JSONObject config = PlotlineCoreTest.config().put("productColors", new JSONObject("{\"buttonBackground\":\"#FF5722\"}")).put("studies", new JSONArray()
                .put(study("s1", "match_end",
                        question("q0", "PROMPT", "[]", "[]"),
                        question("q1", "SMILEY_RATING", "[{\"smiley\":\"1\"},{\"smiley\":\"2\"},{\"smiley\":\"3\"}]", "[" + rule("2", "SKIP", "q3") + "]"),
                        question("q2", "TEXT", "[]", "[]"),
                        question("q3", "SCALE_NPS", "[]", "[" + rule("SUBMIT", "TRACK_EVENT", "{\"eventName\":\"nps_given\"}") + "]")
                                .put("isColored", true).put("detractorColor", "#C62828").put("passiveColor", "#F9A825").put("promoterColor", "#2E7D32"),
                        question("q4", "TEXT", "[]", "[" + rule("SUBMIT", "IDENTIFY_USER", "{\"tier\":\"pro\"}") + "]"),
                        question("q5", "MCQ_SINGLE_CHOICE", choices, "[]"),
                        question("q6", "MCQ_MULTIPLE_CHOICE", choices, "[" + rule("SUBMIT", "END", null) + "]"),
                        question("q7", "PROMPT", "[]", "[]")))
                .put(study("s2", "shop_left",
                        question("r0", "MCQ_SINGLE_CHOICE", choices, "[" + rule("o2", "REDIRECT", "game://shop") + "]"),
                        question("r1", "TEXT", "[]", "[]"))));
        // The assignment runs inside the call, so the server field is set before start uses it.
        host = PlotlineCoreTest.start(server = new PlotlineServer(config));
    }

    @After
    public void tearDown() throws Exception {
        PlotlineCoreTest.stop(server);
    }

    private static FeedbackDialog sheet() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof FeedbackDialog && dialog.isShowing() ? (FeedbackDialog) dialog : null;
    }

    /** The question on the sheet, once it is the given one; each question's text is its id. */
    private static ViewGroup showing(String questionId) throws Exception {
        // Waits until the sheet's current view has a button whose text is the question id.
        Wait.until(() -> sheet() != null && PlotlineFlowsTest.button(sheet().currentView.getView(), questionId) != null);
        return sheet().currentView.getView();
    }

    /** An option's row, which takes the tap. */
    private static View option(View question, String text) {
        // The text view's parent is the row that takes the tap.
        return (View) PlotlineFlowsTest.button(question, text).getParent();
    }

    /**
     * Assumes the cell background is a GradientDrawable with a solid colour; any other background
     * throws ClassCastException.
     */
    private static int fill(View cell) {
        return ((android.graphics.drawable.GradientDrawable) cell.getBackground()).getColor().getDefaultColor();
    }

    /**
     * Advancing the main looper by 600 ms lets work that the click scheduled within that time run
     * before the next check.
     */
    private static void tapLater(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Waits for an exact count, so an extra save leaves the condition unmet.
     */
    private List<JSONObject> saved(int count) throws Exception {
        Wait.until(() -> server.received("/sdk/save-response").size() == count);
        return server.received("/sdk/save-response");
    }

    @Test
    public void surveyShowsEachQuestionTypeSavesEachAnswerByItsRulesAndThanksBeforeClosing() throws Exception {
        Plotline.track("match_end");
        Wait.until(() -> sheet() != null);
        assertTrue(Plotline.getInstance().getStudyShown());
        // The init config's colours style the sheet.
        assertEquals("#FF5722", so.plotline.insights.Helpers.StyleUtils.buttonBackground);

        PlotlineFlowsTest.button(showing("q0"), "Send").performClick();
        ViewGroup rating = showing("q1");
        tapLater(((ViewGroup) rating.findViewById(R.id.ll_ratings)).getChildAt(2));
        // The answer "2" skips q2.
        ViewGroup nps = showing("q3");
        ViewGroup scale = nps.findViewById(R.id.ll_ratings);
        // A range of 0 to 10 inclusive gives 11 cells.
        assertEquals(11, scale.getChildCount());
        // Each cell keeps its own band's colour.
        assertEquals(0xFFC62828, fill(scale.getChildAt(1)));
        assertEquals(0xFFF9A825, fill(scale.getChildAt(8)));
        // So does each bordered option.
        org.junit.Assert.assertNotSame(so.plotline.insights.Helpers.StyleUtils.createBorderDrawable(host, R.drawable.plotline_circle, 0xFFC62828, 1).getConstantState(),
                so.plotline.insights.Helpers.StyleUtils.createBorderDrawable(host, R.drawable.plotline_circle, 0xFFF9A825, 1).getConstantState());
        // Submitting q3 fires its TRACK_EVENT rule, which registers nps_given.
        tapLater(PlotlineFlowsTest.button(nps, "9"));
        Wait.until(() -> server.received("/sdk/event/register").toString().contains("nps_given"));

        ViewGroup text = showing("q4");
        ((EditText) text.findViewById(R.id.open_text)).setText("More maps");
        PlotlineFlowsTest.button(text, "Send").performClick();
        // The IDENTIFY_USER rule on q4 registers the tier attribute.
        Wait.until(() -> server.received("/sdk/attribute/register").toString().contains("tier"));

        tapLater(option(showing("q5"), "Modes"));
        ViewGroup multi = showing("q6");
        assertEquals(View.VISIBLE, option(multi, "Skins").findViewById(R.id.option_image).getVisibility());
        // This first Send has nothing selected, and only one q6 save appears later.
        PlotlineFlowsTest.button(multi, "Send").performClick();
        option(multi, "Maps").performClick();
        option(multi, "Skins").performClick();
        PlotlineFlowsTest.button(multi, "Send").performClick();

        // Six saves are expected: q2 is skipped and q7 never shows.
        List<JSONObject> saved = saved(6);
        assertEquals("[\"q0\",\"q1\",\"q3\",\"q4\",\"q5\",\"q6\"]", questionIds(saved));
        assertEquals("[\"2\"]", saved.get(1).getJSONArray("answer").toString());
        assertEquals("[\"9\"]", saved.get(2).getJSONArray("answer").toString());
        assertEquals("[\"More maps\"]", saved.get(3).getJSONArray("answer").toString());
        assertEquals("[\"o2\"]", saved.get(4).getJSONArray("answer").toString());
        assertEquals("[\"o1\",\"o3\"]", saved.get(5).getJSONArray("answer").toString());
        // END closes the study at q6, so q7 never shows; the thank-you screen does.
        assertFalse(saved.get(4).getBoolean("isCompleted"));
        assertTrue(saved.get(5).getBoolean("isCompleted"));
        Wait.until(() -> server.received("/sdk/event/register").toString().contains("Plotline Study Completed"));
        FeedbackDialog dialog = sheet();
        LinearLayout content = dialog.findViewById(R.id.ll_dialog_layout);
        // The thank-you view is added as the last child of the dialog content.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof ThankYouView);
        PlotlineFlowsTest.passTime(() -> !dialog.isShowing());
        assertFalse(Plotline.getInstance().getStudyShown());
    }

    /**
     * Gathers the ids in the order they were received, so the whole sequence compares as a single
     * string.
     */
    private static String questionIds(List<JSONObject> saved) throws Exception {
        JSONArray ids = new JSONArray();
        for (JSONObject body : saved) ids.put(body.getString("questionId"));
        return ids.toString();
    }

    @Test
    public void closeButtonDismissesUnsavedAndRedirectCompletesTheStudy() throws Exception {
        Plotline.track("match_end");
        PlotlineFlowsTest.button(showing("q0"), "Send").performClick();
        Dialog first = sheet();
        // Closing at q1 dismisses the sheet without saving q1.
        showing("q1").findViewById(R.id.close_button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(first.isShowing());
        assertFalse(Plotline.getInstance().getStudyShown());
        assertEquals(1, saved(1).size());

        Plotline.track("shop_left");
        // Waits for a new sheet so that the dismissed one from the first study isn't mistaken for
        // it.
        Wait.until(() -> sheet() != null && sheet() != first);
        // Modes is o2, which matches the REDIRECT rule on r0.
        tapLater(option(showing("r0"), "Modes"));
        // A redirect completes the study, saves the answer, closes the sheet and opens the link.
        assertTrue(saved(2).get(1).getBoolean("isCompleted"));
        Wait.until(() -> sheet() == null);
        // The redirect starts an activity whose data is the rule's target link.
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals("game://shop", opened.getDataString());
    }
}
