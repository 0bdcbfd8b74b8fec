package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' Tasks API (not served). A task is completed through its
 * TaskCompletionSource; listeners run on the main looper once it is complete.
 */
public class Task<T> {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<T>> mListeners = new ArrayList<>();
    private boolean mComplete;
    private T mResult;
    private Exception mException;

    Task() {
    }

    synchronized void complete(T result, Exception e) {
        if (mComplete) {
            throw new IllegalStateException("Task is already complete");
        }
        mComplete = true;
        mResult = result;
        mException = e;
        for (OnCompleteListener<T> listener : mListeners) {
            mMainHandler.post(() -> listener.onComplete(this));
        }
        mListeners.clear();
    }

    public synchronized boolean isComplete() {
        return mComplete;
    }

    public synchronized boolean isSuccessful() {
        return mComplete && mException == null;
    }

    public synchronized T getResult() {
        if (!mComplete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (mException != null) {
            // Wraps the failure in a plain RuntimeException; the library throws
            // RuntimeExecutionException.
            throw new RuntimeException(mException);
        }
        return mResult;
    }

    public synchronized Exception getException() {
        return mException;
    }

    public synchronized Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        if (mComplete) {
            mMainHandler.post(() -> listener.onComplete(this));
        } else {
            mListeners.add(listener);
        }
        return this;
    }

    /**
     * The activity is ignored here and in the other activity overloads; the library drops such
     * listeners when the activity stops.
     */
    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        return addOnCompleteListener(listener);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                listener.onSuccess(task.getResult());
            }
        });
    }

    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        return addOnSuccessListener(listener);
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                listener.onFailure(task.getException());
            }
        });
    }

    public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return addOnFailureListener(listener);
    }
}
