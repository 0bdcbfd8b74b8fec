/*
 * Reads a grid's column and row counts and its spacing from JSON. With the no-argument constructor
 * or a failed read, a field keeps its default: 0 counts and spacing of 8.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class GridConfig {
  public int numCols = 0;
  public int numRows = 0;
  public int hSpacing = 8;
  public int vSpacing = 8;

  public GridConfig() {}

  public GridConfig(JSONObject gridModel) {
    // All four keys are required and are read in order. A failure stops reading silently, so the
    // keys after it keep their defaults.
    try {
      numCols = gridModel.getInt("numCols");
      numRows = gridModel.getInt("numRows");
      hSpacing = gridModel.getInt("hSpacing");
      vSpacing = gridModel.getInt("vSpacing");
    } catch (JSONException e) {}
  }
}
