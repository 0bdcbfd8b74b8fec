package androidx.work;

import android.content.Context;

/** Stand-in for AndroidX WorkManager (served only as an Android archive): synchronous work. */
public abstract class Worker extends ListenableWorker {
    public Worker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    public abstract Result doWork();
}
