package org.cocos2dx.cpp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start (README): Robolectric creates, starts and resumes AppActivity with the
 * stand-ins, and the app's log goes to stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // Route Log output to stdout so the app's start log shows in the test output.
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(AppActivity.class).setup();
        // Runs the work the start posted to the main looper before the test ends.
        ShadowLooper.idleMainLooper();
    }
}
