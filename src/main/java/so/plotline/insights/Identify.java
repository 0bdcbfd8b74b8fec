/*
 * Sends a user identity JSON by running an IdentifyUserTask on the shared AsyncTask thread pool,
 * so it can run alongside other tasks.
 */
package so.plotline.insights;

import android.os.AsyncTask;

import org.json.JSONObject;

import so.plotline.insights.Database.IdentifyUserTask;

public class Identify {
    public static void sendIdentify(JSONObject idJson) {
        IdentifyUserTask identifyUserTask = new IdentifyUserTask(idJson);
        identifyUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
