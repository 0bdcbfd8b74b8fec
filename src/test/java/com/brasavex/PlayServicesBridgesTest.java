/*
 * Checks under Robolectric that the remote config, integrity check and in-app review bridges pass
 * their results on. Two shadows stand in for the native callbacks and write each result into
 * Natives.calls, which each test reads back after running the main looper. setUp clears that list
 * before building the activity, so the remote-config event fired at launch stays visible to the
 * first test.
 */
package com.brasavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brasavex.firebase.RemoteConfig;
import com.brasavex.iar.InAppReviewManager;
import com.brasavex.integrity.IntegrityChecker;
import com.google.android.play.core.integrity.IntegrityManager;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Natives;
import org.cocos2dx.cpp.ShadowAppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAppActivity.class, PlayServicesBridgesTest.ShadowRemoteConfig.class, PlayServicesBridgesTest.ShadowIntegrity.class})
public class PlayServicesBridgesTest {

    @Implements(RemoteConfig.class)
    public static class ShadowRemoteConfig {
        @Implementation
        protected static void nativeOnFetchRemoteConfig(String remoteConfig) {
            Natives.record("remoteConfig " + remoteConfig);
        }
    }

    @Implements(IntegrityChecker.class)
    public static class ShadowIntegrity {
        @Implementation
        protected static void nativeOnIntegrityCheckResult(boolean success, String integrityToken, int timeMilliSeconds) {
            Natives.record("integrity " + success + " " + integrityToken);
        }
    }

    // This is the exact JSON the fetch is expected to deliver. Both the launch event and the
    // explicit fetch are compared against it character for character, so any change to a key or
    // its quoting must be made here too.
    private static final String CONFIG = "{\"login_skip\":false,\"interstitial_ads\":\"false\",\"regional_dau_experiment\":\"false\","
            + "\"auto_guest_login\":\"false\",\"facebook_login_bypass\":\"false\",\"facebook_fetch_email\":\"true\","
            + "\"facebook_device_login\":\"false\",\"http_login_allowed\":\"true\"}";

    @Before
    public void setUp() {
        Natives.calls.clear();
        Robolectric.buildActivity(AppActivity.class).setup();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        // The refusal code is static and shared by all tests. Putting it back to -1 makes the next
        // test's first check see the immediate refusal rather than the retried one.
        IntegrityManager.refusalErrorCode = -1;
    }

    @Test
    public void remoteConfigReachesNativeCode() {
        assertTrue(Natives.calls.contains("string eventFetchRemoteConfig=" + CONFIG));
        Natives.calls.clear();
        RemoteConfig.getRemoteConfig();
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("remoteConfig " + CONFIG), Natives.calls);
    }

    @Test
    public void integrityCheckIsRefusedAfterItsRetries() {
        Natives.calls.clear();
        IntegrityChecker.triggerIntegrityCheckFlow("nonce-1");
        ShadowLooper.idleMainLooper();
        // A -1 refusal is reported at once, with no retry. Its code arrives in the token argument,
        // so the shadow records "false -1".
        assertEquals(Collections.singletonList("integrity false -1"), Natives.calls);

        // A transient code is retried five times, 3 s further apart each time, then reported.
        Natives.calls.clear();
        ShadowLog.clear();
        IntegrityManager.refusalErrorCode = -8;
        IntegrityChecker.triggerIntegrityCheckFlow("nonce-2");
        // Worked timing: five retries spaced 3, 6, 9, 12 and 15 s add up to 45 s. After 44 s
        // nothing has been reported, and the final second brings the report. The six "Hitting"
        // logs are the first attempt plus the five retries.
        ShadowLooper.idleMainLooper(44, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(Natives.calls.isEmpty());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(Collections.singletonList("integrity false -8"), Natives.calls);
        assertEquals(6, ShadowLog.getLogsForTag("IntegrityChecker").stream().filter(l -> l.msg.startsWith("Hitting")).count());
    }

    @Test
    public void reviewFlowLaunchesOnceReviewInfoArrives() {
        InAppReviewManager.requestReviewInfo();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowLog.getLogsForTag("InAppReviewManager").stream().filter(l -> l.msg.equals("LaunchReview SUCCESS")).count());
    }
}
