package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' Tasks API (not served): completes its task with a real result or
 * failure.
 */
public class TaskCompletionSource<T> {
    private final Task<T> mTask = new Task<>();

    public Task<T> getTask() {
        return mTask;
    }

    public void setResult(T result) {
        mTask.complete(result, null);
    }

    public void setException(Exception e) {
        mTask.complete(null, e);
    }
}
