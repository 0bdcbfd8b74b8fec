/*
 * Keeps one shared WebView link through which the SDK asks the page's script about its DOM
 * elements, and through which that script calls back into the SDK. initializeBridge stores the
 * WebView and a page key built from the host activity, marks the bridge ready and registers
 * JsInterface as the JavaScript object named Plotline. Each request method stores its callback
 * under a random request id, then posts a javascript: URL that measures elements and calls
 * window.Plotline with that id and a JSON string. The matching JsInterface method parses the
 * string, calls the stored callback and then removes the id.
 */
package so.plotline.insights.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.Plotline;

// Bridge between the SDK and the web content of a WebView

public class WebBridge {

    /**
     * Shared instance created lazily by getInstance; the static request methods all work through
     * it.
     */
    public static WebBridge instance;
    public WebView webView;

    /**
     * Set true by initializeBridge; isOnCurrentPage requires it.
     */
    public boolean bridgeReady = false;
    /**
     * "a:" plus the activity's local class name, set by attachWebView and compared with Plotline's
     * current page.
     */
    public String currentPageKey = "";

    /**
     * Maps request ids to callbacks waiting for a script reply. It is synchronized because
     * JavascriptInterface methods run on the WebView's JavaScript bridge thread, not on the thread
     * that adds requests.
     */
    public Map<String, Callback2> pendingCallbacks = Collections.synchronizedMap(new HashMap<>());

    public static WebBridge getInstance() {
        if (instance == null) instance = new WebBridge();
        return instance;
    }

    /**
     * True only when the bridge is ready and the attached activity's page key equals Plotline's
     * current page.
     */
    public static boolean isOnCurrentPage() {
        return getInstance().isBridgeReady() && getInstance().currentPageKey.equals(Plotline.getInstance().getCurrentPage());
    }

    public void setBridgeReady(boolean val) {
        bridgeReady = val;
    }

    public boolean isBridgeReady() {
        return bridgeReady;
    }

    /**
     * Walks the ContextWrapper chain via getBaseContext until an Activity is found, returning null
     * if the chain ends first.
     */
    public final Activity getActivityFromView(View view) {
        Context context = view.getContext();

        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }

            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public void attachWebView(WebView view, Activity cActivity) {
        webView = view;

        // Without a given activity, it is taken from the WebView's context, which must then wrap
        // an Activity for the page key below.
        if (cActivity == null) cActivity = getActivityFromView(view);

        currentPageKey = "a:" + cActivity.getLocalClassName();
    }

    /**
     * Order matters: attachWebView sets webView before that field is used to register the
     * interface. The interface is exposed to page scripts as window.Plotline, the name every
     * injected script calls back on.
     */
    public void initializeBridge(WebView wView, Activity cActivity) {
        getInstance().attachWebView(wView, cActivity);
        getInstance().setBridgeReady(true);
        getInstance().webView.addJavascriptInterface(new JsInterface(wView.getContext()), "Plotline");
    }

    /**
     * Decimal string of a random int from 0 to 9,999,999, inserted unquoted into the scripts as a
     * number literal.
     */
    public static String generateRequestId() {
        return String.valueOf(new Random().nextInt(10000000));
    }

    /**
     * Receives the parsed reply for the request it was registered with; each request type calls
     * only its own method.
     */
    public interface Callback2 {
        void onAllElementsResult(JSONArray result);

        void onViewsPresenceResult(List<ElementSearchObject> result);

        void onPositionResult(RectF rect);
    }

    public static void requestAllElements(Callback2 cb) {
        String requestId = generateRequestId();
        // More than ten unanswered requests are stale (the page moved on or its script failed), so
        // they are dropped rather than blocking every later request.
        if (getInstance().pendingCallbacks.size() > 10) getInstance().pendingCallbacks.clear();
        getInstance().pendingCallbacks.put(requestId, cb);

        // Posting runs loadUrl on the WebView's thread; the script replies through
        // window.Plotline.allElements with the same id.
        getInstance().webView.post(new Runnable() {
            @Override
            public void run() {
                // Reports every element that isHidden does not reject. An element is hidden when
                // it has no offsetParent, zero width or height, no id, or an edge outside the
                // viewport beyond 1 px of slack. Positions are rounded CSS pixels relative to the
                // viewport, and the page hostname is sent as clientFragmentId.
                String cmd = "javascript:(function() {" +
                        " var url = new URL(window.location.href);" +
                        "var hostname = url.hostname;" +
                        "var elements = document.getElementsByTagName('*');" +
                        "function isHidden(el) {" +
                        "var rect = el.getBoundingClientRect(); " +
                        "return (el.offsetParent === null || rect.width == 0 || rect.height == 0 || !el.id || rect.top < 0 || rect.left < 0 || rect.bottom > (window.innerHeight || document.documentElement.clientHeight) + 1 || rect.right > (window.innerWidth || document.documentElement.clientWidth) + 1)" +
                        "};" +
                        "var elementsArray = [];" +
                        "for (var i = 0; i < elements.length; i++) {" +
                        "var element = elements[i];" +
                        "var rect = element.getBoundingClientRect();" +
                        "var elementObject = {" +
                        "    'clientFragmentId':  hostname," +
                        "    'clientElementId': element.id," +
                        "    'position': {" +
                        "        'x': Math.round(rect.left)," +
                        "        'y': Math.round(rect.top)," +
                        "        'width': Math.round(rect.width)," +
                        "        'height': Math.round(rect.height)," +
                        "     }" +
                        "};" +
                        "if (!isHidden(element)) elementsArray.push(elementObject);" +
                        "}" +
                        "window.Plotline.allElements(" +
                        requestId + ", JSON.stringify(elementsArray));" +
                        "})()";
                getInstance().webView.loadUrl(cmd);
            }
        });
    }

    public static void requestViewPosition(String hostName, String elementId, Callback2 cb) {
        String requestId = generateRequestId();
        if (getInstance().pendingCallbacks.size() > 10) getInstance().pendingCallbacks.clear();
        getInstance().pendingCallbacks.put(requestId, cb);

        getInstance().webView.post(new Runnable() {
            @Override
            public void run() {
                // Values are quoted as JS string literals so they cannot break out of the script
                String cmd = "javascript:(function() {" +
                        " var url = new URL(window.location.href);" +
                        "var hostname = url.hostname;" +
                        "function isHidden(el) {" +
                        "var rect = el.getBoundingClientRect(); " +
                        "return (el.offsetParent === null || rect.width == 0 || rect.height == 0 || !el.id || rect.top < 0 || rect.left < 0 || rect.bottom > (window.innerHeight || document.documentElement.clientHeight) + 1 || rect.right > (window.innerWidth || document.documentElement.clientWidth) + 1)" +
                        "};" +
                        "if (hostname !== " + JSONObject.quote(hostName) + ") {window.Plotline.viewPosition(" + requestId + ", ''); return;}" +
                        "var element = document.getElementById(" + JSONObject.quote(elementId) + ");" +
                        "if (!element || isHidden(element)) {window.Plotline.viewPosition(" + requestId + ", ''); return;}" +
                        "var rect = element.getBoundingClientRect();" +
                        "var position = {" +
                        "        'x': Math.round(rect.left)," +
                        "        'y': Math.round(rect.top)," +
                        "        'width': Math.round(rect.width)," +
                        "        'height': Math.round(rect.height)," +
                        "};" +
                        "window.Plotline.viewPosition(" +
                        requestId + ", JSON.stringify(position));" +
                        "})()";
                getInstance().webView.loadUrl(cmd);
            }
        });
    }

    /**
     * Sends all search objects to the page as a JSON literal; the script keeps those whose
     * clientFragmentId equals the page host and whose clientElementId names a visible element, and
     * returns them through areViewsPresentJS.
     */
    public static void requestViewsPresence(List<ElementSearchObject> elementSearchObjects, Callback2 cb) {
        String requestId = generateRequestId();
        if (getInstance().pendingCallbacks.size() > 10) getInstance().pendingCallbacks.clear();
        getInstance().pendingCallbacks.put(requestId, cb);

        JSONArray esoArray = new JSONArray();

        for (ElementSearchObject eso : elementSearchObjects) {
            // The array is built before posting, so the Runnable only uses this finished JSON and
            // not the caller's list.
            esoArray.put(eso.toJSON());
        }

        getInstance().webView.post(new Runnable() {
            @Override
            public void run() {
                String cmd = "javascript:(function() {" +
                        " function isHidden(el) {" +
                        "var rect = el.getBoundingClientRect(); " +
                        "return (el.offsetParent === null || rect.width == 0 || rect.height == 0 || !el.id || rect.top < 0 || rect.left < 0 || rect.bottom > (window.innerHeight || document.documentElement.clientHeight) + 1 || rect.right > (window.innerWidth || document.documentElement.clientWidth) + 1)" +
                        "};" +
                        "var url = new URL(window.location.href);" +
                        "var hostname = url.hostname;" +
                        "var elementSearchObjects = " + esoArray.toString() + ";" +
                        "var elementSearchObjectsPresent = [];" +
                        "for (let i = 0; i < elementSearchObjects.length; i++) {" +
                        "   var searchObj = elementSearchObjects[i];" +
                        "   if (searchObj.clientFragmentId !== hostname) continue;" +
                        "   var element = document.getElementById(searchObj.clientElementId);" +
                        "   if (!element || isHidden(element)) continue;" +
                        "       elementSearchObjectsPresent.push(searchObj);" +
                        "}" +
                        " window.Plotline.areViewsPresentJS(" +
                        requestId + ", JSON.stringify(elementSearchObjectsPresent));" +
                        "})()";
                getInstance().webView.loadUrl(cmd);
            }
        });
    }

    /**
     * Methods run when page script calls window.Plotline. They use the pendingCallbacks of the
     * WebBridge instance whose initializeBridge created this interface.
     */
    public class JsInterface {

        public Context context;

        public JsInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public boolean isPlotlineVisible() {
            // Gives the page Plotline's getStudyShown flag.
            return Plotline.getInstance().getStudyShown();
        }

        @JavascriptInterface
        public void logMessage(String message) {
            Log.d("Plotline", message);
        }

        @JavascriptInterface
        public void identify(String userJSON) {
            try {
                // User JSON from the page is parsed and passed to Plotline.identify; malformed
                // JSON is logged and ignored.
                JSONObject userToIdentify = new JSONObject(userJSON);
                Plotline.identify(userToIdentify);

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        @JavascriptInterface
        public void track(String eventName, String data) {
            try {
                // Malformed data drops the event after logging, instead of tracking it without
                // properties.
                Plotline.track(eventName, new JSONObject(data));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        @JavascriptInterface
        public void track(String eventName) {
            Plotline.track(eventName);
        }

        /**
         * Each returned element is rebuilt as an ElementSearchObject before the callback runs. The
         * callback runs on the JavaScript bridge thread and is not posted to the main thread.
         */
        @JavascriptInterface
        public void areViewsPresentJS(String requestId, String jsonElements) {
            List<ElementSearchObject> eso = new ArrayList<>();
            try {
                JSONArray j = new JSONArray(jsonElements);
                for (int i = 0; i < j.length(); i++) {
                    eso.add(new ElementSearchObject(j.getJSONObject(i)));
                }
                // Unknown ids, such as ones dropped by the pruning in the request methods, are
                // ignored.
                if (!pendingCallbacks.containsKey(requestId)) return;
                if (pendingCallbacks.get(requestId) != null) {
                    pendingCallbacks.get(requestId).onViewsPresenceResult(eso);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            // The id is removed even when parsing failed, so a bad reply frees its entry without
            // notifying the callback.
            if (pendingCallbacks.containsKey(requestId)) {
                pendingCallbacks.remove(requestId);
            }
        }

        @JavascriptInterface
        public void allElements(String requestId, String jsonElements) {
            try {
                JSONArray j = new JSONArray(jsonElements);
                if (!pendingCallbacks.containsKey(requestId)) return;
                if (pendingCallbacks.get(requestId) != null) {
                    pendingCallbacks.get(requestId).onAllElementsResult(j);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            if (pendingCallbacks.containsKey(requestId)) {
                pendingCallbacks.remove(requestId);
            }
        }

        @JavascriptInterface
        public void viewPosition(String requestId, String jsonPosition) {
            // Unlike the other replies, the position callback is posted to the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            if (!pendingCallbacks.containsKey(requestId)) return;
            if (pendingCallbacks.get(requestId) != null) {
                // The callback is captured here, so removing the id below, which can happen before
                // the posted task runs, does not stop delivery.
                Callback2 cb = pendingCallbacks.get(requestId);
                handler.post(() -> {
                    // An empty string is the script's not-found reply and yields a null rectangle.
                    if (jsonPosition.equals("")) {
                        cb.onPositionResult(null);
                    } else {
                        try {
                            JSONObject j = new JSONObject(jsonPosition);
                            // Each value goes through dpToPx, and the rectangle is left, top, left
                            // plus width, top plus height: converted values 10, 20, 30, 40 give
                            // (10, 20, 40, 60).
                            int x = (int) so.plotline.insights.FlowViews.ViewUtils.dpToPx(j.getInt("x"));
                            int y = (int) so.plotline.insights.FlowViews.ViewUtils.dpToPx(j.getInt("y"));
                            int w = (int) so.plotline.insights.FlowViews.ViewUtils.dpToPx(j.getInt("width"));
                            int h = (int) so.plotline.insights.FlowViews.ViewUtils.dpToPx(j.getInt("height"));
                            cb.onPositionResult(new RectF(x, y, x + w, y + h));

                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            // A malformed reply is reported the same way as not found.
                            cb.onPositionResult(null);
                        }
                    }
                });
            }

            if (pendingCallbacks.containsKey(requestId)) {
                pendingCallbacks.remove(requestId);
            }
        }
    }
}
