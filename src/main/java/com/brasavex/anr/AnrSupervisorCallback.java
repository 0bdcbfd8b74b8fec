/*
 * Sets a flag when run and wakes every thread waiting on its monitor; isCalled reads that flag
 * under the same lock.
 */
package com.brasavex.anr;

public class AnrSupervisorCallback implements Runnable{
    private boolean mCalled;

    @Override
    public synchronized void run() {
        mCalled = true;
        notifyAll();
    }

    synchronized boolean isCalled() {
        return mCalled;
    }
}
