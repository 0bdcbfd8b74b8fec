package so.plotline.insights.Tasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * Waits delaySeconds on a background thread, then runs the callback on the main thread.
 */
public class DelayedRunTask extends AsyncTask<Void, Void, Void> {
    public Runnable callback;
    public Integer delaySeconds;


    // Constructor to accept the callback and delay time
    public DelayedRunTask(Runnable callback, Integer delaySeconds) {
        this.callback = callback;
        this.delaySeconds = delaySeconds;
    }

    @Override
    public Void doInBackground(Void... voids) {
        // Sleep for the specified delay time
        try {
            // delaySeconds must be non-null, or unboxing throws; an interrupt ends the wait early
            // and the callback still runs.
            Thread.sleep(delaySeconds * 1000); // Convert seconds to milliseconds
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);

        // Execute the callback after the delay
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(callback);
        }
    }
}
