/*
 * Starts SDK setup by running an InitTask with the context, key and user id on the shared
 * AsyncTask thread pool.
 */
package so.plotline.insights;

import android.content.Context;
import android.os.AsyncTask;

import so.plotline.insights.Tasks.InitTask;

public class InitHelper {
    public interface InitCallback {
        public void onComplete();
    }

    public static void startTask(Context ctx, String key, String userId) {
        new InitTask(ctx, key, userId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
