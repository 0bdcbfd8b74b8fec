/*
 * Parses one step of a flow from JSON: its type, trigger events, target element, styling and
 * layout. isValid becomes true only when every required key reads without error and the layout
 * reports itself valid. FlowManager.loadSteps drops steps that fail these checks.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.ViewUtils;

public class FlowStep {
    public String stepId = "";
    public String stepType = "";
    public List<String> triggerEvents = new ArrayList<>();
    public String clientElementId = "";
    public String clientFragmentId = "";
    public Integer delay = 0;
    public Integer dismissAfter = 0;
    public Boolean showBackdrop = false;
    public String backdropColor = "#000000";
    public Boolean showCloseButton = false;
    public String closeButtonColor = "#000000";
    public Integer closeButtonSize = 0;
    public Integer closeButtonPadding = 8;
    public String position = "TOP";
    public String transitionIn = "";
    public String transitionOut = "";
    /**
     * Set to true only as the last action of a successful parse.
     */
    public Boolean isValid = false;
    public Integer arrowWidth = 0;
    public Integer arrowHeight = 0;
    public LayoutElement layout = new LayoutElement();
    public Boolean showAnimation = false;
    public Integer spotlightRadius = 3;
    public Integer spotlightPadding = 0;
    public String audioUrl = "";
    public Boolean audioRepeat = false;
    public Boolean showOnLoad = true;
    public Long ttl = 86400000L;
    public List<String> attributeKeys = new ArrayList<>();
    public Map<String, String> stepAttributes = new HashMap<>();
    public JSONArray marginFilter;

    /**
     * Step types tied to a view on screen. FlowManager matches these against the current page name
     * and waits for the view position, instead of matching event names.
     */
    public static final List<String> ANCHORED_STEP_TYPES = Arrays.asList(
        "TOOLTIP",
        "COACHMARK",
        "BADGE",
        "SPOTLIGHT",
        "BANNER"
    );

    public FlowStep(JSONObject stepObj){
        // Keys read without a has check are required, and a missing one throws and leaves isValid
        // false. Keys behind has checks are optional and keep their field defaults.
        try {
            // essential params
            stepId = stepObj.getString("stepId");
            stepType = stepObj.getString("stepType");
            triggerEvents = ViewUtils.jsonToStrings(stepObj.getJSONArray("triggerEvents"));
            clientElementId = stepObj.getString("clientElementId");

            if (stepObj.has("clientFragmentId")) clientFragmentId = stepObj.getString("clientFragmentId");

            // styling options
            delay = stepObj.getInt("delay");
            dismissAfter = stepObj.getInt("dismissAfter");
            showBackdrop = stepObj.getBoolean("showBackdrop");
            backdropColor = stepObj.getString("backdropColor");
            showCloseButton = stepObj.getBoolean("showCloseButton");
            closeButtonColor = stepObj.getString("closeButtonColor");
            closeButtonSize = stepObj.getInt("closeButtonSize");
            if (stepObj.has("closeButtonPadding")) closeButtonPadding = stepObj.getInt("closeButtonPadding");
            position = stepObj.getString("position");
            transitionIn = stepObj.getString("transitionIn");
            transitionOut = stepObj.getString("transitionOut");
            arrowHeight = stepObj.getInt("arrowHeight");
            arrowWidth = stepObj.getInt("arrowWidth");
            showAnimation = stepObj.getBoolean("showAnimation");
            if (stepObj.has("spotlightRadius")) spotlightRadius = stepObj.getInt("spotlightRadius");
            if (stepObj.has("spotlightPadding")) spotlightPadding = stepObj.getInt("spotlightPadding");
            layout = new LayoutElement(stepObj.getJSONObject("layout"));

            // An invalid layout ends parsing here, so marginFilter, the audio settings and ttl
            // keep their defaults.
            if (!layout.valid) {
                isValid = false;
                return;
            }

            if (stepObj.has("marginFilter")) marginFilter = stepObj.getJSONArray("marginFilter");

            if (stepObj.has("audioUrl")) audioUrl = stepObj.getString("audioUrl");
            if (stepObj.has("audioRepeat")) audioRepeat = stepObj.getBoolean("audioRepeat");

            if (stepObj.has("ttl")) ttl = stepObj.getLong("ttl");

            isValid = true;
        }catch (JSONException e) {
            isValid = false;
            e.printStackTrace();
        }
    }
}
