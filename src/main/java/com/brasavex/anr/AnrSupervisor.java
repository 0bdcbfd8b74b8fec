/*
 * Keeps one supervisor runnable and one single-thread executor for the whole process.
 * initialiseAnrSupervisor builds the runnable with its timeout and starts it, so it must run
 * before start or stop, which both use that runnable.
 */
package com.brasavex.anr;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AnrSupervisor {
    private static ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private static AnrSupervisorRunnable mSupervisor;

    public static synchronized void initialiseAnrSupervisor(int timeoutMs) {
        mSupervisor = new AnrSupervisorRunnable(timeoutMs);
        start();
    }


    public static synchronized void start() {
        synchronized (mSupervisor) {
            if (mSupervisor.isStopped()) {
                // Only a stopped runnable is handed to the executor again; one still running is
                // told to unstop instead of being submitted a second time.
                mExecutor.execute(mSupervisor);
            } else {
                mSupervisor.unstop();
            }
        }
    }

    public static synchronized void stop() {
        mSupervisor.stop();
    }
}
