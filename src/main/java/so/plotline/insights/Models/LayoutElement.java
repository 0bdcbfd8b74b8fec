/*
 * Parses one node of a layout tree from JSON, recursing into its child layouts, and records in
 * valid whether the whole subtree parsed. Required keys come first, then children, then styles,
 * then the optional video, carousel and grid settings; any failure returns early with valid false,
 * leaving later parts at their defaults. A parent treats an invalid child as fatal, so one bad
 * node invalidates every ancestor.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutElement{
    public Boolean valid = false;
    public Integer offsetX = 0;
    public Integer offsetY = 0;
    public int[] margin = new int[4];
    public int[] padding = new int[4];
    public Integer width = 0;
    public Integer height = 0;
    public String alignX = "";
    public String alignY = "";
    public String layoutDirection = "";
    public String value = "";
    public String layoutType = "";
    public ElementStyles styles = new ElementStyles();
    public Integer layoutWeight = 1;
    public ElementAction onAction = new ElementAction();
    public List<LayoutElement> layouts = new ArrayList<>();
    public VideoSettings videoSettings = new VideoSettings();
    public PageIndicatorConfig carouselSettings = new PageIndicatorConfig();
    public GridConfig gridSettings = new GridConfig();

    public LayoutElement(){}

    public LayoutElement(JSONObject elementSpec){
        try {
            this.offsetX = elementSpec.getInt("offsetX");
            this.offsetY = elementSpec.getInt("offsetY");

            JSONArray mg = elementSpec.getJSONArray("margin");
            this.margin = new int[4];
            // Copies as many values as the array holds into four slots; a shorter array leaves the
            // rest zero, e.g. [8, 4] gives {8, 4, 0, 0}.
            for (int i=0; i<mg.length(); i++){
                this.margin[i] = mg.getInt(i);
            }

            JSONArray pd = elementSpec.getJSONArray("padding");
            this.padding = new int[4];
            for (int i=0; i<pd.length(); i++){
                this.padding[i] = pd.getInt(i);
            }

            this.width = elementSpec.getInt("width");
            this.height = elementSpec.getInt("height");
            this.alignX = elementSpec.getString("alignX");
            this.alignY = elementSpec.getString("alignY");
            this.layoutDirection = elementSpec.getString("layoutDirection");
            this.value = elementSpec.getString("value");
            this.layoutType = elementSpec.getString("layoutType");
            this.layoutWeight = elementSpec.getInt("layoutWeight");

            // Read before onAction, so a missing layouts key fails the element before any action
            // is parsed.
            JSONArray jlayouts = elementSpec.getJSONArray("layouts");
            // onAction is optional, and a failure building it is swallowed, keeping the empty
            // default action.
            if (elementSpec.has("onAction"))
                try {
                    this.onAction = new ElementAction(elementSpec.getJSONObject("onAction"));
                }
                catch (JSONException e){}

            this.layouts.clear();
            for (int i=0; i<jlayouts.length(); i++){
                LayoutElement le = new LayoutElement(jlayouts.getJSONObject(i));
                // Each child recurses through this constructor; the first invalid one aborts the
                // parent, so later children, styles and settings are never read.
                if (le.valid){
                    this.layouts.add(le);
                } else {
                    this.valid = false;
                    return;
                }
            }

            this.styles = new ElementStyles(elementSpec.getJSONObject("styles"));
            // Styles are required: an invalid style block marks the whole element invalid even
            // though its children parsed.
            if (!this.styles.valid){
                this.valid = false;
                return;
            }
            // Each settings block replaces its default object only when its key is present.
            if(elementSpec.has("videoSettings")){
                this.videoSettings = new VideoSettings(elementSpec.getJSONObject("videoSettings"));
            }
            if(elementSpec.has("carouselSettings")){
                this.carouselSettings = new PageIndicatorConfig(elementSpec.getJSONObject("carouselSettings"));
            }
            if(elementSpec.has("gridSettings")){
                this.gridSettings = new GridConfig(elementSpec.getJSONObject("gridSettings"));
            }
            this.valid = true;
        }
        catch(JSONException e){
            this.valid = false;
            e.printStackTrace();
        }
    }

    /**
     * Inner non-static class, so each instance is tied to an enclosing LayoutElement; it carries
     * no validity flag.
     */
    public class ElementAction{
        public String action = "";
        public String effect = "";
        public String target = "";
        public String platform = "";

        public ElementAction(JSONObject actionSpec){
            // A missing key stops the copying there, so earlier fields keep their values and later
            // ones stay empty strings.
            try {
                this.action = actionSpec.getString("action");
                this.effect = actionSpec.getString("effect");
                this.target = actionSpec.getString("target");
                this.platform = actionSpec.getString("platform");
            }
            catch (JSONException e){
                e.printStackTrace();
            }
        }

        public ElementAction(){}
    }
}
