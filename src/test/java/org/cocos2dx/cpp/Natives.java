package org.cocos2dx.cpp;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * What reached native code, as the test shadows record it, marked when it came off the GL thread
 * (the main looper).
 */
public class Natives {
    public static final List<String> calls = new ArrayList<>();

    /**
     * Synchronized because callbacks can come from worker threads. Calls made off the main looper
     * get a tag, so an exact-list assert fails on them.
     */
    public static synchronized void record(String call) {
        calls.add(call + (Looper.myLooper() == Looper.getMainLooper() ? "" : " (off GL thread)"));
    }
}
