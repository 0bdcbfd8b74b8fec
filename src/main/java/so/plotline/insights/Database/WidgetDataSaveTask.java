/*
 * Replaces the stored widget data with the widgets from a JSON array, working on a background
 * thread. Widgets are grouped by client element id, and each group is saved as one row holding a
 * JSON array of the original campaign objects. These are the rows WidgetDataLoadTask later reads
 * back by element id.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.WidgetCampaign;
import so.plotline.insights.Plotline;

public class WidgetDataSaveTask extends AsyncTask<Void, Void, Void> {
  public final JSONArray widgets;

  public WidgetDataSaveTask(JSONArray widgets) {
    this.widgets = widgets;
  }

  /*
  * Groups the widgets with a valid flow step by clientElementId and
  * replaces all stored widget data with one row per clientElementId.
  * */
  @Override
  public Void doInBackground(Void... voids) {
    List<WidgetDataEntity> widgetDataEntities = new ArrayList<>();
    // Keys are client element ids; for example, widgets A for x, B for y and C for x give x to [A,
    // C] and y to [B]. Order within a key follows the input, but row order follows HashMap
    // iteration.
    Map<String, JSONArray> uniqueWidgetData = new HashMap<>();

    for (int i = 0; i < widgets.length(); i++) {
      // Each widget is parsed in its own try, so one malformed entry is skipped without losing the
      // rest.
      try {
        WidgetCampaign campaign = new WidgetCampaign(widgets.getJSONObject(i));
        FlowStep flowStep = campaign.widgetStep;

        if (flowStep != null && flowStep.isValid) {
          if (!uniqueWidgetData.containsKey(flowStep.clientElementId))
            uniqueWidgetData.put(flowStep.clientElementId, new JSONArray());
          // The raw JSON object is stored rather than the parsed model, so loading parses it
          // again.
          uniqueWidgetData.get(flowStep.clientElementId).put(widgets.getJSONObject(i));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    try {
      for (String key : uniqueWidgetData.keySet()) {
        WidgetDataEntity entity = new WidgetDataEntity();
        entity.clientElementId = key;
        entity.widgetData = uniqueWidgetData.get(key).toString();
        // Each row gets its own save time, which WidgetDataLoadTask compares against the step ttl.
        entity.lastUpdated = System.currentTimeMillis();

        widgetDataEntities.add(entity);
      }

      WidgetDataDao dao = Plotline.getInstance().getDb().widgetDataDao();
      WidgetDataEntity[] insertionList = widgetDataEntities.toArray(new WidgetDataEntity[widgetDataEntities.size()]);

      // The table is cleared even when no widget qualifies; clear and insert are separate
      // transactions, so an insert failure leaves the table empty.
      dao.clear();
      DebugHelper.log("Inserting widgets into DB: " + widgetDataEntities.size());
      dao.insert(insertionList);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }
}
