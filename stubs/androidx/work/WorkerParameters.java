package androidx.work;

/** Stand-in for AndroidX WorkManager (served only as an Android archive): a worker's input. */
public class WorkerParameters {
    final Data inputData;

    WorkerParameters(Data inputData) {
        this.inputData = inputData;
    }
}
