package androidx.work;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for AndroidX WorkManager (served only as an Android archive): runs each piece of work
 * it is given on a background thread, once, and logs its result.
 */
public class WorkManager {
    private static final String TAG = "WorkManager";
    private static WorkManager sInstance;

    private final Context mContext;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private WorkManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized WorkManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WorkManager(context);
        }
        return sInstance;
    }

    public void enqueue(OneTimeWorkRequest request) {
        mExecutor.execute(() -> {
            try {
                Worker worker = request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                        .newInstance(mContext, new WorkerParameters(request.inputData));
                // The result is only logged; WorkManager also records it in the work's stored
                // state.
                Log.i(TAG, request.workerClass.getSimpleName() + " " + worker.doWork());
            } catch (ReflectiveOperationException e) {
                Log.e(TAG, "cannot run " + request.workerClass.getName(), e);
            }
        });
    }
}
