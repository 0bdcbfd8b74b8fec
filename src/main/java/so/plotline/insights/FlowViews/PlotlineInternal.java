/*
 * Keeps, in a lazily created singleton, the two callbacks the SDK uses to find on-screen elements
 * and to capture screenshots, and host code can replace either one through the static setters. The
 * default position callback resolves an element in three places. It first looks for a native View
 * through FlowPresenter, then checks a WebView through WebBridge, then checks Compose coordinates
 * that Plotline records per current page and element id, each with a timestamp. The default
 * screenshot callback copies the activity's window into a bitmap and passes it on.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.PixelCopy;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.FlowPresenter;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.WebBridge;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.ScreenshotTask;

public class PlotlineInternal {
    /**
     * Created by the first getInstance call, and the static setters go through getInstance, so
     * they create it too.
     */
    public static PlotlineInternal instance = null;
    
    public PlotlineViewPositionCallback positionCallback =  new PlotlineViewPositionCallback() {
        // Used by areViewsPresent and not declared by the interface. When no native view is found,
        // it falls back to Compose coordinates only; WebView elements are checked separately by
        // areViewsPresent.
        public boolean isElementPresent(Activity activity, String clientFragmentId, String clientElementId, JSONArray marginFilter) {
            // Check on our screen
            View viewMaybeResponder = FlowPresenter.findViewForScreen(activity, clientFragmentId, clientElementId);
            if (viewMaybeResponder == null) {
                if (Plotline.getInstance().getComposeCoordinates().containsKey(new Pair<>(Plotline.getInstance().getCurrentPage(), clientElementId))) {
                    // We have an element with this ID, check that it was recorded more than 500 ms ago
                    Pair<RectF, Long> coordPair = Plotline.getInstance().getComposeCoordinates().get(new Pair<>(Plotline.getInstance().getCurrentPage(), clientElementId));
                    // A Compose entry counts only once it is more than 500 ms old. An entry
                    // recorded at 10,000 ms fails at 10,400 (10,000 < 9,900 is false) and passes
                    // at 10,600 (10,000 < 10,100).
                    if (coordPair.second < (System.currentTimeMillis() - 500)) {
                        if (ViewUtils.isInsideWindow(activity, coordPair.first, marginFilter)) {
                            return true;
                        }
                    }
                }
                return false;
            }

            try {
                AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
                viewMaybeResponder.onInitializeAccessibilityNodeInfo(info);
                boolean isVisible = info.isVisibleToUser();
                info.recycle();
                // With no margin filter, accessibility visibility alone decides. With a filter,
                // the view's rect must also lie inside the window under that filter.
                if (isVisible && marginFilter != null) {
                    // User explicitly required the view to be visible in screen with margin
                    ViewPosition viewPosition = new ViewPosition(ViewUtils.getScreenRect(viewMaybeResponder),
                            ViewUtils.getWindowRect(viewMaybeResponder));
                    RectF paddedViewPosition = viewPosition.inflateRect(0, 0);

                    isVisible = ViewUtils.isInsideWindow(activity, paddedViewPosition, marginFilter);
                }

                // This check runs after the visibility checks, so a zero-sized view is reported
                // absent even when accessibility marks it visible.
                if (viewMaybeResponder.getWidth() == 0 || viewMaybeResponder.getHeight() == 0) {
                    return false;
                }

                return isVisible;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        public void areViewsPresent(Activity currentActivity, List<ElementSearchObject> searchObjects, PlotlineViewsPresenceListener presenceListener) {
            // viewsPresent is the members present in our screen
            List<ElementSearchObject> viewsPresent = new ArrayList<>();
            // An empty request is answered at once with an empty list, without asking the WebView.
            if (searchObjects.size() == 0) {
                presenceListener.onViewsPresent(viewsPresent);
                return;
            }

            // check each element for presence
            for (ElementSearchObject so : searchObjects) {
                if (isElementPresent(currentActivity, so.clientFragmentId, so.clientElementId, so.marginFilter)) {
                    viewsPresent.add(so);
                }
            }
            // check for elements in WebView
            if (WebBridge.isOnCurrentPage()) {
                DebugHelper.log("Checking for elements in WebView");
                WebBridge.requestViewsPresence(searchObjects, new WebBridge.Callback2() {
                    @Override
                    public void onViewsPresenceResult(List<ElementSearchObject> webPresent) {
                        // add all web elements
                        DebugHelper.log("Found elements in Webview:" + webPresent.size());
                        viewsPresent.addAll(webPresent);
                        presenceListener.onViewsPresent(viewsPresent);
                    }

                    @Override
                    public void onPositionResult(RectF rect) {
                    }

                    @Override
                    public void onAllElementsResult(JSONArray elements) {
                    }
                });
                return;
            }

            presenceListener.onViewsPresent(viewsPresent);
        }

        public void getViewPosition(Activity currentActivity, String clientFragmentId, String clientElementId, PlotlineViewPositionCompleteListener completeListener) {
            View viewMaybeResponder = FlowPresenter.findViewForScreen(currentActivity, clientFragmentId, clientElementId);
            // The lookup order differs from isElementPresent: when a WebView is on the page,
            // Compose coordinates are never consulted.
            if (viewMaybeResponder == null) {
                // check in WebView
                if (WebBridge.isOnCurrentPage()) {
                    DebugHelper.log("Search all elements in WebView");
                    WebBridge.requestViewPosition(clientFragmentId, clientElementId, new WebBridge.Callback2() {
                        @Override
                        public void onPositionResult(RectF rect) {
                            if (rect == null) {
                                completeListener.onViewReady(null);
                                return;
                            }
                            RectF windowRect = ViewUtils.getWindowRect(WebBridge.getInstance().webView);
                            // The web rect is relative to the WebView, so it is shifted by the
                            // WebView's window position. A window rect with left 0 and top 200,
                            // plus a web rect of (10, 20, 110, 70), gives (10, 220, 110, 270);
                            // this one rect serves as both the screen and the window position.
                            RectF absoluteRect = new RectF(windowRect.left + rect.left, windowRect.top + rect.top, windowRect.left + rect.right, windowRect.top + rect.bottom);
                            ViewPosition viewPosition = new ViewPosition(absoluteRect, absoluteRect);
                            completeListener.onViewReady(viewPosition);
                        }

                        @Override
                        public void onViewsPresenceResult(List<ElementSearchObject> searchObjects) {
                        }

                        @Override
                        public void onAllElementsResult(JSONArray elements) {
                        }
                    });
                    return;
                }
                if (Plotline.getInstance().getComposeCoordinates().containsKey(new Pair<>(Plotline.getInstance().getCurrentPage(), clientElementId))) {
                    // We have an element with this ID, check that it was recorded more than 500 ms ago
                    Pair<RectF, Long> coordPair = Plotline.getInstance().getComposeCoordinates().get(new Pair<>(Plotline.getInstance().getCurrentPage(), clientElementId));
                    // This is the inverse of the 500 ms test in isElementPresent: an entry
                    // recorded within the last 500 ms yields null.
                    if (coordPair.second >= (System.currentTimeMillis() - 500)) {
                        completeListener.onViewReady(null);
                    } else {
                        ViewPosition viewPosition = new ViewPosition(coordPair.first, coordPair.first);
                        completeListener.onViewReady(viewPosition);
                    }
                } else {
                    completeListener.onViewReady(null);
                }
                return;
            }
            // Posted to the view's message queue, so visibility and rects are read on the UI
            // thread after the messages already queued.
            viewMaybeResponder.post(() -> {
                boolean isVisible = false;
                // If this fails, isVisible stays false, so the listener is still called, with
                // null.
                try {
                    AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
                    viewMaybeResponder.onInitializeAccessibilityNodeInfo(info);
                    isVisible = info.isVisibleToUser();
                    info.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (isVisible) {
                    ViewPosition viewPosition = new ViewPosition(ViewUtils.getScreenRect(viewMaybeResponder),
                            ViewUtils.getWindowRect(viewMaybeResponder));
                    completeListener.onViewReady(viewPosition);
                } else {
                    completeListener.onViewReady(null);
                }
            });
        }

        public View getView(Activity currentActivity, String clientFragmentId, String clientElementId) {
            return FlowPresenter.findViewForScreen(currentActivity, clientFragmentId, clientElementId);
        }

        public void getAllElements(Activity currentActivity, PlotlineScreenshotPositionsCompleteListener callback) {
            // captureElementPositions supplies the array of native elements. The lambda appends
            // the Compose entries for the current page that lie inside the window, then passes the
            // combined array to the callback.
            ScreenshotTask.captureElementPositions(currentActivity, elements -> {
            try {
                Map<Pair<String, String>, Pair<RectF, Long>> visibleViews = Plotline.getInstance().getComposeCoordinates();
                for (Pair<String, String> k : visibleViews.keySet()) {
                    Pair<RectF, Long> pair = visibleViews.get(k);
                    if (pair == null) {
                        continue;
                    }
                    if (!k.first.equals(Plotline.getInstance().getCurrentPage())) {
                        continue;
                    }
                    if (!ViewUtils.isInsideWindow(currentActivity, pair.first, null)) {
                        continue;
                    }
                    JSONObject viewPos = new JSONObject();
                    viewPos.put("clientElementId", k.second);
                    // Compose entries have no fragment, so they carry an empty fragment id.
                    viewPos.put("clientFragmentId", "");
                    viewPos.put("isWidget", Plotline.getInstance().getComposeWidgets().contains(k.second));
                    JSONObject position = new JSONObject();
                    // The cast to int drops fractions, so a left of 10.7 becomes 10. Width and
                    // height come from right minus left and bottom minus top, cast the same way.
                    position.put("x", (int) pair.first.left);
                    position.put("y", (int) pair.first.top);
                    position.put("width", (int) pair.first.width());
                    position.put("height", (int) pair.first.height());
                    viewPos.put("position", position);
                    elements.put(viewPos);
                }
            } catch (Exception e) {
                // An exception stops further Compose entries from being added, but the callback
                // still receives what was gathered before it.
                e.printStackTrace();
            }
            callback.onPositionsReady(elements);
            });
        };
    };

    public PlotlineScreenshotCallback screenshotCallback = new PlotlineScreenshotCallback() {
        @Override
        public void onScreenshot(Activity currentActivity, PlotlineScreenshotBitmapCallback callback) {
            // The root of the content view is the window's decor view, so the capture covers the
            // full window.
            View view = currentActivity.getWindow().getDecorView().findViewById(android.R.id.content).getRootView();

            // PixelCopy needs API 26 (O), so older versions fall back to the view's drawing cache.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Bitmap bitmap = Bitmap.createBitmap(
                        view.getWidth(),
                        view.getHeight(),
                        Bitmap.Config.ARGB_8888);

                int[] windowLocation = new int[2];
                view.getLocationInWindow(windowLocation);

                // The source rect is the view's own bounds at its window position. The result
                // arrives on the main looper, and any result other than SUCCESS gives the callback
                // null.
                PixelCopy.request(
                        currentActivity.getWindow(),
                        new Rect(
                                windowLocation[0],
                                windowLocation[1],
                                windowLocation[0] + view.getWidth(),
                                windowLocation[1] + view.getHeight()
                        ),
                        bitmap,
                        new PixelCopy.OnPixelCopyFinishedListener() {
                            @Override
                            public void onPixelCopyFinished(int copyResult) {
                                if (copyResult == PixelCopy.SUCCESS) {
                                    callback.onBitmap(bitmap);
                                } else {
                                    callback.onBitmap(null);
                                }
                            }
                        },
                        new Handler(Looper.getMainLooper())
                );
            } else {
                view.setDrawingCacheEnabled(true);
                // The bitmap is built from the cache before the cache is turned off again.
                Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
                view.setDrawingCacheEnabled(false);
                callback.onBitmap(bitmap);
            }
        }
    };

    /**
     * Creates the instance on the first call; every later call returns that same instance.
     */
    public static PlotlineInternal getInstance(){
        if(instance == null){
            instance = new PlotlineInternal();
        }
        return instance;
    }

    /**
     * Replaces the callback that getPositionCallback returns from then on, and the previous one is
     * dropped.
     */
    public static void setPositionCallback(PlotlineViewPositionCallback c) {
        PlotlineInternal.getInstance().assignPositionCallback(c);
    }

    public static void setScreenshotCallback(PlotlineScreenshotCallback c) {
        PlotlineInternal.getInstance().assignScreenshotCallback(c);
    }

    public PlotlineScreenshotCallback getScreenshotCallback(){
        return screenshotCallback;
    }

    public PlotlineViewPositionCallback getPositionCallback(){
        return positionCallback;
    }

    public void assignPositionCallback(PlotlineViewPositionCallback c) {
        positionCallback = c;
    }

    public void assignScreenshotCallback(PlotlineScreenshotCallback c) {
        screenshotCallback = c;
    }
}
