/*
 * Holds the size, colour, spacing, margin and auto-scroll settings of page indicators. When read
 * from JSON, each key is optional and an absent key keeps its field default. A key of the wrong
 * type throws and ends reading silently, so every key after it in this order also keeps its
 * default.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class PageIndicatorConfig {
    public int activeSize = 16;
    public int inactiveSize = 8;
    public String activeColor = "#000000";
    public String inactiveColor = "#E2E2E2";
    public int indicatorSpacing = 12;
    public int selectedIndex = 0;
    public int indicatorTopMargin = 4;
    public int indicatorBottomMargin = 4;
    public Boolean autoScroll = false;
    public int autoScrollDelay = 2000;
    public Boolean showIndicators = true;

  /**
   * Keeps every default. For example, the active size is 16, the inactive size 8, the colours
   * #000000 and #E2E2E2, and auto-scroll is off.
   */
  public PageIndicatorConfig() {}

  /**
   * Reads keys in a fixed order. For example, a bad "indicatorSpacing" leaves spacing, both
   * colours, selectedIndex, the margins and the auto-scroll and visibility settings at their
   * defaults, while the two sizes read before it keep their parsed values.
   */
  public PageIndicatorConfig(JSONObject pageIndicatorConfigJson) {
    try {
      if (pageIndicatorConfigJson.has("activeSize"))
        activeSize = pageIndicatorConfigJson.getInt("activeSize");
      if (pageIndicatorConfigJson.has("inactiveSize"))
        inactiveSize = pageIndicatorConfigJson.getInt("inactiveSize");
      if (pageIndicatorConfigJson.has("indicatorSpacing"))
        indicatorSpacing = pageIndicatorConfigJson.getInt("indicatorSpacing");
      if (pageIndicatorConfigJson.has("activeColor"))
        activeColor = pageIndicatorConfigJson.getString("activeColor");
      if (pageIndicatorConfigJson.has("inactiveColor"))
        inactiveColor = pageIndicatorConfigJson.getString("inactiveColor");
      if (pageIndicatorConfigJson.has("selectedIndex"))
        selectedIndex = pageIndicatorConfigJson.getInt("selectedIndex");
      if (pageIndicatorConfigJson.has("indicatorTopMargin"))
        indicatorTopMargin = pageIndicatorConfigJson.getInt("indicatorTopMargin");
      if (pageIndicatorConfigJson.has("indicatorBottomMargin"))
        indicatorBottomMargin = pageIndicatorConfigJson.getInt("indicatorBottomMargin");
      if (pageIndicatorConfigJson.has("autoScroll"))
        autoScroll = pageIndicatorConfigJson.getBoolean("autoScroll");
      if (pageIndicatorConfigJson.has("autoScrollDelay"))
        autoScrollDelay = pageIndicatorConfigJson.getInt("autoScrollDelay");
      if (pageIndicatorConfigJson.has("showIndicators"))
        showIndicators = pageIndicatorConfigJson.getBoolean("showIndicators");
    } catch (JSONException e) {
    }
  }
}
