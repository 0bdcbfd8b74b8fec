/*
 * Watches the main thread from a background thread. Each cycle posts a fresh callback to the main
 * looper and waits up to the timeout for it. If the callback has not run, it logs an AnrException
 * carrying the main thread's current stack. It then pauses for the timeout before the next cycle.
 * The loop runs until stop() or an interrupt, and stop() also wakes the pause early through
 * notifyAll.
 */
package com.brasavex.anr;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Posts an AnrSupervisorCallback to the main looper and waits for it; when it has not run within
 * the timeout, the main thread is reported as not responding, with its stack.
 */
public class AnrSupervisorRunnable implements Runnable {
    private static final String TAG = "AnrSupervisor";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int mTimeoutMs;
    private boolean mStopped = true;

    public AnrSupervisorRunnable(int timeoutMs) {
        mTimeoutMs = timeoutMs;
    }

    @Override
    public void run() {
        unstop();
        try {
            while (!isStopped()) {
                AnrSupervisorCallback callback = new AnrSupervisorCallback();
                // The post happens while this thread holds the callback's monitor, so wait has
                // released that monitor before anything synchronized on the callback can proceed.
                synchronized (callback) {
                    mHandler.post(callback);
                    callback.wait(mTimeoutMs);
                    if (!callback.isCalled()) {
                        AnrException anr = new AnrException(mTimeoutMs);
                        anr.setStackTrace(Looper.getMainLooper().getThread().getStackTrace());
                        Log.e(TAG, anr.getMessage(), anr);
                    }
                }
                // With a 5000 ms timeout, a responsive main thread is checked about every 5 s; a
                // blocked one about every 10 s, with a log entry each time.
                synchronized (this) {
                    if (!mStopped) {
                        wait(mTimeoutMs);
                    }
                }
            }
        } catch (InterruptedException e) {
            stop();
        }
    }

    public synchronized boolean isStopped() {
        return mStopped;
    }

    public synchronized void unstop() {
        mStopped = false;
    }

    public synchronized void stop() {
        mStopped = true;
        notifyAll();
    }

    static class AnrException extends Exception {
        AnrException(int timeoutMs) {
            super("main thread did not respond within " + timeoutMs + " ms");
        }
    }
}
