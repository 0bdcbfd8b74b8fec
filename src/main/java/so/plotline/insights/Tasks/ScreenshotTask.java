/*
 * Captures the current screen for page registration. captureElementPositions gathers the on-screen
 * position of each identifiable native view, plus web elements when a web page is showing, and
 * hands the list to a listener. The task itself takes a bitmap and a positions array, and its
 * constructor records window size, current page and orientation on the calling thread.
 * doInBackground crops the bitmap to the window, writes it as a PNG in the app's files directory
 * and uploads it, then registers the page with the returned image key. onPostExecute notifies the
 * callback and shows the result message as a toast.
 */
package so.plotline.insights.Tasks;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.Helpers.ViewUtils;
import so.plotline.insights.Helpers.WebBridge;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Network.ResultListener;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;

public class ScreenshotTask extends AsyncTask<Void, Void, String> {
    public ScreenshotCallback callback;
    public Activity activity;
    public JSONArray positions;
    public String filePath;
    public int height;
    public int width;
    public Bitmap bitmap;
    public String currentPage;
    /**
     * Stays PORTRAIT unless the constructor sees a landscape configuration, so any other
     * orientation value is reported as PORTRAIT.
     */
    public String orientation = "PORTRAIT";

    public ScreenshotTask(Activity sourceActivity, ScreenshotCallback callback, Bitmap bitmap, JSONArray positions) {
        this.activity = sourceActivity;
        this.callback = callback;
        this.positions = positions;
        // The file name is fixed, so each capture overwrites the previous screenshot file.
        this.filePath = activity.getFilesDir() + "/" + "lumcsbtjdersaxql" + ".png";
        height = so.plotline.insights.FlowViews.ViewUtils.getWindowHeight(activity);
        width = so.plotline.insights.FlowViews.ViewUtils.getWindowWidth(activity);
        currentPage = Plotline.getInstance().getCurrentPage();
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = "LANDSCAPE";
        }
        this.bitmap = bitmap;
    }


    @Override
    public String doInBackground(Void... voids) {
        if (bitmap == null) {
            // A null bitmap ends the task before any file is written, and this failure text
            // becomes the toast message.
            return "Screenshot Capture Failed";
        }
        // crop the bitmap to height and width of the screen from 0,0
        if (bitmap.getHeight() >= height && bitmap.getWidth() >= width) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
        }
        File screenshotFile = new File(filePath);
        try {
            FileOutputStream stream = new FileOutputStream(screenshotFile);
            // PNG is lossless, so the quality value 85 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, stream);
            stream.flush();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return "Screenshot Save Failed";
        }
        // Page registration needs the key from the upload response, so it is made inside the
        // listener. The returned message reflects only the capture and save steps, not the upload.
        ApiRequests.uploadScreenshot(currentPage, filePath, new ResultListener() {
            @Override
            public void onResult(JSONObject data) {
                try {
                    String imageKey = data.getString("key");
                    ApiRequests.registerPage(imageKey, currentPage, height, width, positions, orientation);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        return "Screenshot Capture Successful";
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        // The callback runs before the toast, so a toast failure cannot keep it from being
        // notified.
        callback.onDone();
        try {
            Toast toast = Toast.makeText(activity, result, Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface ScreenshotCallback {
        void onDone();
    }

    /**
     * Walks each child of the activity's content view. It leaves out views with no identifier,
     * views whose identifier contains plotlinefloatingbutton, views of zero width or height, and
     * views not visible to the user.
     */
    public static void captureElementPositions(Activity activity, PlotlineScreenshotPositionsCompleteListener listener) {
        ViewGroup rootView = activity.findViewById(android.R.id.content);
        JSONArray positions = new JSONArray();

        for (int i = 0; i < rootView.getChildCount(); i++) {
            View childView = rootView.getChildAt(i);
            ArrayList<View> views = collectViews(childView);

            for (int j = 0; j < views.size(); j++) {
                View view = views.get(j);
                String viewName = ViewUtils.getViewIdentifier(view);
                if (viewName != null) {
                    int[] location = new int[2];
                    view.getLocationInWindow(location);
                    JSONObject jsonPosition = new JSONObject();
                    try {
                        if (viewName.contains("plotlinefloatingbutton")) {
                            continue;
                        }
                        String fragmentName = "";
                        // For native apps, the fragment name is the class of a visible fragment
                        // whose view resolves this identifier to this exact view. A
                        // NavHostFragment is first replaced by its primary navigation fragment.
                        // When several fragments match, the last one wins; when none match, the
                        // name stays empty.
                        if (Plotline.getInstance().getFramework().equals("NATIVE")) { // check for native app
                            try {
                                java.util.Set<Fragment> fragments = Plotline.getInstance().getCurrentFragments();
                                for (Fragment fragment : fragments) {
                                    if (fragment instanceof NavHostFragment) {
                                        fragment = ((NavHostFragment) fragment).getChildFragmentManager().getPrimaryNavigationFragment();
                                    }
                                    if (fragment != null &&
                                            fragment.isVisible() && fragment.getView() != null &&
                                            ViewUtils.findViewByIdentifier(activity, fragment.getView(), viewName) != null &&
                                            ViewUtils.findViewByIdentifier(activity, fragment.getView(), viewName) == view) {
                                        fragmentName = fragment.getClass().getSimpleName();
                                    }
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                        jsonPosition.put("clientElementId", viewName);
                        jsonPosition.put("clientFragmentId", fragmentName);
                        if (view instanceof PlotlineWidget)
                            jsonPosition.put("isWidget", true);
                        else
                            jsonPosition.put("isWidget", false);

                        // Position is in window coordinates from getLocationInWindow, plus the
                        // view's current width and height.
                        JSONObject position = new JSONObject();
                        position.put("x", location[0]);
                        position.put("y", location[1]);
                        position.put("width", view.getWidth());
                        position.put("height", view.getHeight());
                        jsonPosition.put("position", position);
                        if (view.getHeight() != 0 && view.getWidth() != 0) {
                            // Visibility is read from a fresh accessibility node that the view
                            // fills in itself.
                            AccessibilityNodeInfo nodeInfo = AccessibilityNodeInfo.obtain();
                            view.onInitializeAccessibilityNodeInfo(nodeInfo);
                            if (nodeInfo.isVisibleToUser()) {
                                nodeInfo.recycle();
                                positions.put(jsonPosition);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // With a web page showing, the listener is called from the web result callback after web
        // elements are added. Otherwise it is called directly with the native positions.
        if (WebBridge.isOnCurrentPage()) {
            WebBridge.requestAllElements(new WebBridge.Callback2() {
                    @Override
                    public void onPositionResult(RectF rect) {

                    }

                    @Override
                    public void onAllElementsResult(JSONArray elements) {
                        // Process all elements result
                        if (elements != null) {
                            for (int i = 0; i < elements.length(); i++) {
                                try {
                                    // Each web element value goes through dpToPx, and x and y are
                                    // shifted by the web view's left and top from getWindowRect. A
                                    // malformed element is skipped.
                                    RectF offset = so.plotline.insights.FlowViews.ViewUtils.getWindowRect(WebBridge.getInstance().webView);
                                    JSONObject position = elements.getJSONObject(i).getJSONObject("position");
                                    position.put("x", (int) (so.plotline.insights.FlowViews.ViewUtils.dpToPx(position.getInt("x")) + offset.left));
                                    position.put("y", (int) (so.plotline.insights.FlowViews.ViewUtils.dpToPx(position.getInt("y")) + offset.top));
                                    position.put("width", (int) so.plotline.insights.FlowViews.ViewUtils.dpToPx(position.getInt("width")));
                                    position.put("height", (int) so.plotline.insights.FlowViews.ViewUtils.dpToPx(position.getInt("height")));
                                    elements.getJSONObject(i).put("position", position);
                                    positions.put(elements.getJSONObject(i));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        listener.onPositionsReady(positions);
                    }

                    @Override
                    public void onViewsPresenceResult(List<ElementSearchObject> elements) {
                        // Not used here
                    }
                });
        } else {
            listener.onPositionsReady(positions);
        }
    }

    /**
     * Returns a one-element list for a leaf view. For a group, each child contributes the group
     * followed by the child's own recursive result, so a group with no children yields an empty
     * list.
     */
    public static ArrayList<View> collectViews(View parentView) {
        ArrayList<View> views = new ArrayList<>();
        if (!(parentView instanceof ViewGroup)) {
            views.add(parentView);
            return views;
        }
        views = new ArrayList<>();
        ViewGroup viewGroup = (ViewGroup) parentView;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            ArrayList<View> moreViews = new ArrayList<>();
            moreViews.add(parentView);
            moreViews.addAll(collectViews(view));
            views.addAll(moreViews);
        }
        return views;
    }
}
