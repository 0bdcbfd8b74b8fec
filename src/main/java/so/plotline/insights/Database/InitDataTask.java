/*
 * Builds the current init data on a background thread, stores it as the only init_data row, and
 * passes it to the listener on the main thread. When the payload's data object has a patchString,
 * that patch is applied to rawInitData; otherwise the data object replaces it completely.
 * getStoredInitData reads back the stored string, or null when no row exists or the read fails.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.JsonPatch.JsonSimpleAsserter;
import so.plotline.insights.Network.ResultListener;
import so.plotline.insights.Plotline;

public class InitDataTask extends AsyncTask<Void, Void, Void> {
  public final String rawInitData;
  public final JSONObject patchData;
  /**
   * Starts as an empty object, so the listener still receives a non-null JSONObject if building or
   * storing the data throws.
   */
  public JSONObject result = new JSONObject();
  public final ResultListener listener;

  public InitDataTask(String rawInitData, JSONObject patchData, ResultListener listener) {
    this.rawInitData = rawInitData;
    this.patchData = patchData;
    this.listener = listener;
  }

  public static String getStoredInitData() {
    try {
      InitData initData = Plotline.getInstance().getDb().initDataDao().getLatestInitData();
      if (initData != null) {
        return initData.initData;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  @Override
  public Void doInBackground(Void... voids) {
    try {
      // patchData must contain a "data" object; otherwise the JSONException lands in the catch and
      // result stays empty.
      JSONObject data = patchData.getJSONObject("data");
      if (data.has("patchString")) {
        // The patch works on a Gson JsonElement tree, so rawInitData is parsed with Gson and the
        // patched tree goes back to org.json through its string form.
        JsonElement start = new JsonParser().parse(rawInitData);
        JsonElement end = JsonSimpleAsserter.fromString(data.getString("patchString")).apply(start);
        result = new JSONObject(end.toString());
        DebugHelper.log("Patching Init Data with Patch String");
      } else {
        DebugHelper.log("Using Init Data Completely");
        result = data;
      }

      InitDataDao dao = Plotline.getInstance().getDb().initDataDao();
      // clear and insert run as separate transactions, so an insert failure after clear leaves the
      // table empty.
      dao.clear();

      InitData initData = new InitData();
      initData.initData = result.toString();

      dao.insert(initData);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public void onPostExecute(Void aVoid) {
    // Runs on the main thread after doInBackground, even if it failed, and passes either the new
    // data or the initial empty object.
    listener.onResult(result);
    super.onPostExecute(aVoid);
  }
}
