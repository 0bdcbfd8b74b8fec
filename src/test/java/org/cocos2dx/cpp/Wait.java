package org.cocos2dx.cpp;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper (the GL and UI thread) until a condition holds, for at most about 10 s.
 * The clock is Robolectric's and stands still, so the wait counts its rounds.
 */
public class Wait {
    public static void until(BooleanSupplier condition) {
        int rounds = 0;
        while (!condition.getAsBoolean()) {
            // 2000 rounds of 5 ms real sleep is about 10 s. The sleep gives worker threads time,
            // since the looper clock does not move.
            if (++rounds > 2000) {
                throw new AssertionError("timed out; native calls: " + Natives.calls);
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
