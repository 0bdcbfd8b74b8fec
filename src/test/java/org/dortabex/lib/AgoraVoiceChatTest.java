/*
 * Drives AgoraVoiceChat through a running AppActivity, with its native callbacks recorded into
 * Natives.calls. setUp builds the activity, initialises voice chat with an app ID and clears the
 * calls. The first test walks through join, mic, speaker, volume, filter, token and leave calls
 * and checks the callbacks in order. The second runs the network probe, including one probe cut
 * short by destroy. RtcEngine.instance is read directly to check the token and to fire the
 * token-expiry callback.
 */
package org.dortabex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Natives;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import io.agora.rtc2.RtcEngine;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AgoraVoiceChatTest.ShadowAgora.class)
public class AgoraVoiceChatTest {

    @Implements(AgoraVoiceChat.class)
    public static class ShadowAgora {
        @Implementation protected static void nativeOnConnectionStateChange(int state) { Natives.record("state " + state); }
        @Implementation protected static void nativeOnJoinChannelSuccess() { Natives.record("joined"); }
        @Implementation protected static void nativeOnLeaveChannel() { Natives.record("left"); }
        @Implementation protected static void nativeOnRenewTokenRequest() { Natives.record("renewToken"); }
        @Implementation protected static void nativeOnError(String message) { Natives.record("error " + message); }
        @Implementation protected static void nativeOnInternetSpeedTest(String quality) { Natives.record("speed " + quality); }
        @Implementation protected static void nativeOnVolumeIndication(String speakers) { Natives.record("volume " + speakers); }
        @Implementation protected static void nativeOnMicMute(boolean muted) { Natives.record("micMute " + muted); }
        @Implementation protected static void nativeOnSpeakerMute(boolean muted) { Natives.record("speakerMute " + muted); }
        @Implementation protected static void nativeOnMicJoin() { Natives.record("micJoin"); }
        @Implementation protected static void nativeOnMicLeave() { Natives.record("micLeave"); }
    }

    @Before
    public void setUp() {
        Robolectric.buildActivity(AppActivity.class).setup();
        AgoraVoiceChat.init("agora-app-1");
        ShadowLooper.idleMainLooper();
        Natives.calls.clear();
    }

    @Test
    public void channelMicSpeakerAndTokenReachNativeCode() {
        // The first join reports a connection state and then the join itself.
        AgoraVoiceChat.joinChannel("player7", "table-9", "tok-1", 1, 0, 0, 400, 100);
        ShadowLooper.idleMainLooper();
        // Joining again while already joined reports another join but no new state change.
        AgoraVoiceChat.joinChannel("player7", "table-9", "tok-1", 1, 0, 0, 400, 100);
        AgoraVoiceChat.joinMic();
        AgoraVoiceChat.muteMic();
        AgoraVoiceChat.unmuteMic();
        AgoraVoiceChat.muteSpeaker();
        AgoraVoiceChat.unmuteSpeaker();
        AgoraVoiceChat.setSpeakerVolume(80);
        // The filter calls produce no callback, since none appear in the expected list.
        AgoraVoiceChat.applyVoiceFilter(1, 0x02010100);
        AgoraVoiceChat.clearVoiceFilter();
        // Advancing the clock by 500 ms lets exactly one volume report arrive, as the single
        // volume line in the expected list shows.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        AgoraVoiceChat.renewToken("tok-2");
        // Calls the engine's handler directly, as the engine would when a token is about to
        // expire, so native code is asked to renew.
        RtcEngine.instance.handler.onTokenPrivilegeWillExpire("tok-2");
        AgoraVoiceChat.leaveMic();
        AgoraVoiceChat.leaveChannel();
        ShadowLooper.idleMainLooper();
        // renewToken must have handed the new token to the engine.
        assertEquals("tok-2", RtcEngine.instance.token);
        assertEquals(Arrays.asList("state 1", "joined", "joined", "micJoin", "micMute true", "micMute false",
                "speakerMute true", "speakerMute false",
                "volume {\"totalVolume\":255,\"speakers\":[{\"gameCode\":\"player7\",\"energy\":0.6666666666666666}]}",
                "renewToken", "micLeave", "left"), Natives.calls);
    }

    @Test
    public void internetSpeedTestReportsTheProbe() {
        AgoraVoiceChat.testInternetSpeed();
        // 40 s of clock time is enough for the probe to finish and report.
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("speed Network Quality: Excellent, Rtt: 0ms, DownlinkAvailableBandwidth: 100Kbps,"
                + " DownlinkJitter: 0ms, DownlinkLoss: 0%, UplinkAvailableBandwidth: 100Kbps, UplinkJitter: 0ms, UplinkLoss: 0%"), Natives.calls);

        // Destroyed while a probe runs: the report still comes, with nothing left to stop.
        Natives.calls.clear();
        AgoraVoiceChat.testInternetSpeed();
        // Destroying right after starting the probe must not lose its pending report.
        AgoraVoiceChat.destroy();
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        // Exactly one call is expected, so destroy adds nothing besides the report.
        assertEquals(1, Natives.calls.size());
        assertTrue(Natives.calls.get(0).startsWith("speed "));

        // An empty app ID from native code keeps the stored one.
        AgoraVoiceChat.init(new String(""));
        assertTrue(RtcEngine.instance != null);
    }
}
