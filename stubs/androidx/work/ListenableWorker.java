package androidx.work;

import android.content.Context;

/** Stand-in for AndroidX WorkManager (served only as an Android archive). */
public abstract class ListenableWorker {
    private final Context mContext;
    private final WorkerParameters mParameters;

    ListenableWorker(Context context, WorkerParameters parameters) {
        mContext = context;
        mParameters = parameters;
    }

    public final Context getApplicationContext() {
        return mContext.getApplicationContext();
    }

    public final Data getInputData() {
        return mParameters.inputData;
    }

    public static class Result {
        private final boolean mSuccess;

        private Result(boolean success) {
            mSuccess = success;
        }

        public static Result success() {
            return new Result(true);
        }

        public static Result failure() {
            return new Result(false);
        }

        @Override
        public String toString() {
            // Prints SUCCESS or FAILURE, while WorkManager's results print as Success or Failure
            // along with their output data.
            return mSuccess ? "SUCCESS" : "FAILURE";
        }
    }
}
