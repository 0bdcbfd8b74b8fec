/*
 * Helpers that turn org.json arrays into Java collections, derive a string identifier for a view,
 * find a view again from such an identifier, and forward tracked events. getViewIdentifier and
 * findViewByIdentifier mirror each other. Both branch on whether the Plotline framework is
 * "REACT_NATIVE" and try a String tag first. After that they use either the React Native native-id
 * tag or, for other apps, the resource entry name and a "CD_" content-description form. The tag
 * key for the native id is resolved once and cached in a static field that getReactNativeTag and
 * findViewByReactTag share.
 */
package so.plotline.insights.Helpers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Plotline;

public class ViewUtils {

    /**
     * Resource id used as the key for the React Native native-id tag; it is null until
     * getReactNativeTag first resolves it, and set to 0 if that lookup throws.
     */
    public static Integer reactNativeIdTag;

    /**
     * Collects each element of the array as a JSONObject; elements that cannot be read as objects
     * are logged and skipped, so the result can be shorter than the input, and a null array gives
     * an empty list.
     */
    public static ArrayList<JSONObject> jsonToObjects(JSONArray jsonArray) {
        ArrayList<JSONObject> objects = new ArrayList<>();

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    objects.add(jsonArray.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return objects;
    }

    /**
     * Same pattern as jsonToObjects but reads each element with getString, keeping order and
     * duplicates; null input yields an empty list.
     */
    public static List<String> jsonToStrings(JSONArray jsonArray) {
        List<String> strings = new ArrayList<>();

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    strings.add(jsonArray.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return strings;
    }

    /**
     * Like jsonToStrings but into a HashSet, so duplicates collapse and order is lost:
     * ["a","b","a"] gives a set of two.
     */
    public static Set<String> jsonToStringSet(JSONArray jsonArray) {
        Set<String> strings = new HashSet<>();

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    strings.add(jsonArray.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return strings;
    }

    /**
     * Returns the key that findViewByIdentifier later resolves back to this view, or null when
     * nothing usable exists. For a native view with no String tag and id checkout_button this
     * gives "checkout_button"; a tab item with content description "Home" and no tag or id gives
     * "CD_Home".
     */
    public static String getViewIdentifier(View view) {
        if (view == null) return null;

        // If React Native
        if (Plotline.getInstance().getFramework() != null
                && Plotline.getInstance().getFramework().equals("REACT_NATIVE")) {
            // First check if default tag exists. If so, use it.
            if (view.getTag() != null && view.getTag() instanceof String) {
                // Only String tags count; a tag of any other type falls through to the native-id
                // lookup.
                return view.getTag().toString();
            }

            // Else, check for the React Native ID tag
            return getReactNativeTag(view);

        } else {
            // If the view has a tag (string) set, use that
            if (view.getTag() != null && view.getTag() instanceof String) {
                return view.getTag().toString();
            }

            // If view has an identifier set in XML, use that
            if (view.getId() != View.NO_ID) {
                try {
                    // The entry name, not the numeric id, is returned so findViewByIdentifier can
                    // turn it back into an id with getIdentifier.
                    return view.getResources().getResourceEntryName(view.getId());
                } catch (Exception ex) {
                    // getResourceEntryName can throw exceptions
                    ex.printStackTrace();
                }
            }

            // If its a bottom nav item or tab item
            // and has a content description, use that
            if (view instanceof BottomNavigationItemView || view instanceof TabLayout.TabView) {
                if (view.getContentDescription() != null) {
                    // The CD_ prefix tells findViewByIdentifier to search by content description
                    // instead of by tag or resource id.
                    return "CD_" + view.getContentDescription().toString();
                }
            }

            return null;
        }
    }

    /**
     * Reads the React Native native-id tag from the view. The tag key is looked up by name in the
     * view's own package on the first call and cached in reactNativeIdTag for every later call.
     */
    public static String getReactNativeTag(View view) {
        if (reactNativeIdTag == null) {
            try {
                // getIdentifier returns 0 rather than throwing when no resource has this name.
                reactNativeIdTag = view.getResources().getIdentifier("view_tag_native_id", "id", view.getContext().getPackageName());
                DebugHelper.log("Found RN Native ID: " + reactNativeIdTag);
            } catch (Exception e) {
                e.printStackTrace();
                reactNativeIdTag = 0;
            }
        }

        if (reactNativeIdTag != null) {
            Object nativeId = view.getTag(reactNativeIdTag);
            // Only a String tag value is returned; any other value yields null.
            if (nativeId instanceof String) return nativeId.toString();
        }

        return null;
    }

    /**
     * Find view by identifier
     *
     * @return A single view
     */
    public static View findViewByIdentifier(Activity currentActivity, View currentRootView, String identifier) {
        // All three inputs are required; any null gives null without searching.
        if (currentRootView == null || currentActivity == null || identifier == null) return null;

        try {
            // If React Native
            if (Plotline.getInstance().getFramework() != null
                    && Plotline.getInstance().getFramework().equals("REACT_NATIVE")) {
                // First try to find default tag
                View defaultTaggedView = currentRootView.findViewWithTag(identifier);
                // A plain String tag wins over the native-id tag, the same order getViewIdentifier
                // uses.
                if (defaultTaggedView != null) return defaultTaggedView;

                // Then try to find based on React Native tag
                return ViewUtils.findViewByReactTag(currentRootView, identifier);

            } else {
                View targetView = currentRootView.findViewWithTag(identifier);
                if (targetView != null) return targetView;

                // See if this is a content description
                if (identifier.startsWith("CD_") && identifier.length() > 3) {
                    String cd = identifier.substring(3);

                    ArrayList<View> foundViewsWithText = new ArrayList<>();
                    // findViewsWithText matches descriptions that contain cd, ignoring case, so
                    // the candidates are filtered to bottom navigation and tab items and the first
                    // such one is returned.
                    currentRootView.findViewsWithText(foundViewsWithText, cd,
                            View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                    if (foundViewsWithText.size() > 0) {
                        for (View foundView : foundViewsWithText) {
                            if (foundView instanceof BottomNavigationItemView
                                    || foundView instanceof TabLayout.TabView) {
                                return foundView;
                            }
                        }
                    }
                }

                // Fall back to the resource id with this name in the activity's package,
                // returning only a visible view
                int resId = currentActivity.getResources().getIdentifier(identifier,
                        "id", currentActivity.getPackageName());
                return findVisibleViewById(currentRootView, resId);
            }
        } catch (Exception ex) {
            // Any failure during lookup is logged and treated as not found.
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Find a view by resource id. Will only return if it is visible in view hierarchy
     */
    public static View findVisibleViewById(View view, int id) {
        // Depth-first, parent before children. A view with the id that is not visible to the user
        // does not end the search, so a visible match deeper down or in a later sibling can still
        // be returned.
        if (view.getId() == id) {
            // Check visibility
            boolean visible = false;
            try {
                // Visibility comes from the accessibility node's isVisibleToUser; if filling the
                // node throws, the view counts as not visible.
                AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
                view.onInitializeAccessibilityNodeInfo(info);
                visible = info.isVisibleToUser();
                info.recycle();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (visible) return view;
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View toReturn = findVisibleViewById(viewGroup.getChildAt(i), id);
                if (toReturn != null) return toReturn;
            }
        }

        return null;
    }

    /**
     * Depth-first search, parent before children, returning the first view whose native-id tag
     * equals reactTag; plain String tags are not checked here because findViewByIdentifier tries
     * them first.
     */
    public static View findViewByReactTag(View currentView, String reactTag) {
        String tag = getReactNativeTag(currentView);
        if (tag != null && tag.equals(reactTag)) {
            return currentView;
        }

        if (currentView instanceof ViewGroup) {
            ViewGroup grp = (ViewGroup) currentView;
            for (int i = 0; i < grp.getChildCount(); i++) {
                View toReturn = findViewByReactTag(grp.getChildAt(i), reactTag);
                if (toReturn != null) return toReturn;
            }
        }

        return null;
    }

    /**
     * Track an event and also pass it to the plotline event listener,
     * with timestamp, user id and system properties added.
     */
    public static void trackEvent(String eventName, JSONObject properties, JSONObject systemProperties) {
        // The event is tracked first with the caller's properties; the listener extras below are
        // then added into that same JSONObject.
        Plotline.track(eventName, properties);

        if (Plotline.getInstance().getPlotlineEventListener() != null) {
            try {
                // Seconds since the epoch, with milliseconds truncated: 12345 ms becomes 12.
                long timestamp = System.currentTimeMillis() / 1000;

                if (properties == null) {
                    properties = new JSONObject();
                }

                properties.put("timestamp", timestamp);
                properties.put("userId", Plotline.getInstance().getDefaultAttributes().getUserId());

                // System properties are copied last, so a key such as timestamp or userId in
                // systemProperties overwrites the value put above.
                if (systemProperties != null) {
                    Iterator<String> keys = systemProperties.keys();

                    while (keys.hasNext()) {
                        String fieldName = keys.next();
                        properties.put(fieldName, systemProperties.get(fieldName));
                    }

                }

                Plotline.getInstance().getPlotlineEventListener().onEvent(eventName, properties);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
