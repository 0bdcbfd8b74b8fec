/*
 * Loads the stored campaigns for one client element id on a background thread and passes the first
 * qualifying one, or null, to the listener on the main thread. A campaign qualifies only if its
 * widget step is present and valid, its ttl has not passed since the row was saved, and its user
 * filters pass the eligibility conditions. Campaigns are checked in stored array order.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.WidgetCampaign;
import so.plotline.insights.Plotline;

public class WidgetDataLoadTask extends AsyncTask<Void, Void, WidgetCampaign> {
  public final String clientElementId;
  public final OnWidgetLoadedListener listener;

  public WidgetDataLoadTask(Context context, String clientElementId, OnWidgetLoadedListener listener) {
    this.clientElementId = clientElementId;
    this.listener = listener;

    // The database is initialised in the constructor, on the caller's thread, so getDb is ready
    // before doInBackground runs.
    Plotline.getInstance().initializeDb(context);
  }

  @Override
  public WidgetCampaign doInBackground(Void... voids) {
    try {
      WidgetDataEntity widgetEntity = Plotline.getInstance().getDb().widgetDataDao().findWidgetData(clientElementId);

      if (widgetEntity == null) {
        return null;
      }

      JSONArray widgetCampaigns = new JSONArray(widgetEntity.widgetData);
      for (int i = 0; i < widgetCampaigns.length(); i++) {
        WidgetCampaign widgetCampaign = new WidgetCampaign(widgetCampaigns.getJSONObject(i));
        FlowStep widgetStep = widgetCampaign.widgetStep;

        if (widgetStep != null && widgetStep.isValid) {
          // Age is measured from when the whole row was saved; for example, a save at 1000 with a
          // ttl of 500 is expired at 1600, because 600 is greater than 500.
          if (System.currentTimeMillis() - widgetEntity.lastUpdated > widgetStep.ttl) {
            DebugHelper.log("Widget Data Expired; Not used");
          } else {
            DebugHelper.log("Loaded Widget Data Successfully, " + widgetStep.stepId);
            // An unexpired campaign that fails its filters is skipped, and the loop tries the next
            // one.
            if (EligibilityCheckTask.evaluateConditions(widgetCampaign.userFilters)) {
              return widgetCampaign;
            }
          }
        }
      }

    } catch (Exception e) {
      // Any parse or database error ends the search and the listener receives null.
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public void onPostExecute(WidgetCampaign widgetCampaign) {
    super.onPostExecute(widgetCampaign);

    // A null listener is allowed, and the loaded result is then dropped.
    if (listener != null) {
      listener.onWidgetLoaded(widgetCampaign);
    }
  }

  public interface OnWidgetLoadedListener {
    void onWidgetLoaded(WidgetCampaign widgetCampaign);
  }
}
