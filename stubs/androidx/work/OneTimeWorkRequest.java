package androidx.work;

/** Stand-in for AndroidX WorkManager (served only as an Android archive): one piece of work. */
public class OneTimeWorkRequest {
    final Class<? extends Worker> workerClass;
    final Data inputData;

    OneTimeWorkRequest(Class<? extends Worker> workerClass, Data inputData) {
        this.workerClass = workerClass;
        this.inputData = inputData;
    }

    public static class Builder {
        private final Class<? extends Worker> mWorkerClass;
        private Data mInputData = new Data.Builder().build();

        /**
         * Takes only Worker subclasses, where WorkManager's builder takes any ListenableWorker.
         */
        public Builder(Class<? extends Worker> workerClass) {
            mWorkerClass = workerClass;
        }

        public Builder setInputData(Data inputData) {
            mInputData = inputData;
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(mWorkerClass, mInputData);
        }
    }
}
