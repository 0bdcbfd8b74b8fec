/*
 * Runs VoiceChat against an in-process OpenViduServer and observes it through three sources:
 * events recorded in Natives.calls, the AudioManager mode and mute state, and the server's
 * participant list. Connecting and remote joins happen asynchronously, so every check of those
 * waits with Wait.until. Mic toggling and stopping go through the main looper, so the looper is
 * idled before those checks. The first test covers a failed login, a reconnect, mic and
 * remote-participant controls, and teardown. The second follows the RECORD_AUDIO permission from
 * refusal through app settings to a grant on resume.
 */
package com.brasavex.voicechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Natives;
import org.cocos2dx.cpp.ShadowAppActivity;
import org.cocos2dx.cpp.Wait;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import io.openvidu.server.OpenViduServer;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppActivity.class)
public class VoiceChatTest {

    /** Another player joins the same session, as the browser client would. */
    private static WebSocket joinAsAnotherPlayer(OpenViduServer server, String session) throws Exception {
        // Requests a connection token from the server's REST API with basic auth, then opens a
        // WebSocket to the token URL and sends a JSON-RPC joinRoom. The socket is returned so the
        // caller can close it to make this player leave.
        OkHttpClient client = new OkHttpClient();
        Request tokenRequest = new Request.Builder().url(server.url() + "/openvidu/api/sessions/" + session + "/connection")
                .header("Authorization", Credentials.basic("OPENVIDUAPP", "s3cret"))
                .post(RequestBody.create("{}", MediaType.get("application/json"))).build();
        String token;
        // try-with-resources closes the HTTP response once the token is read.
        try (Response response = client.newCall(tokenRequest).execute()) {
            token = new JSONObject(response.body().string()).getString("token");
        }
        // The token string itself serves as the WebSocket URL; the listener is empty because the
        // test never reads messages on this socket.
        WebSocket socket = client.newWebSocket(new Request.Builder().url(token).build(), new WebSocketListener() {});
        socket.send(new JSONObject().put("jsonrpc", "2.0").put("method", "joinRoom").put("id", 1)
                .put("params", new JSONObject().put("token", token)).toString());
        return socket;
    }

    @Test
    public void sessionJoinsTalksAndLeaves() throws Exception {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        // Runs work posted during activity setup, so the activity is fully started before
        // VoiceChat uses it.
        ShadowLooper.idleMainLooper();
        AudioManager audio = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
        try (OpenViduServer server = new OpenViduServer("s3cret")) {
            Natives.calls.clear();
            // A wrong secret must produce eventVoiceChatConnect=false. stop() then clears that
            // attempt before the real connection is made.
            VoiceChat.start("room42", server.url(), "OPENVIDUAPP", "wrong", "player7", "stun:127.0.0.1");
            Wait.until(() -> Natives.calls.contains("bool eventVoiceChatConnect=false"));
            VoiceChat.stop();

            Natives.calls.clear();
            VoiceChat.start("room42", server.url(), "OPENVIDUAPP", "s3cret", "player7", "stun:127.0.0.1");
            Wait.until(() -> Natives.calls.contains("bool eventVoiceChatConnect=true"));
            assertTrue(VoiceChat.isConnected());
            // Starting again leaves the earlier session first.
            Natives.calls.clear();
            VoiceChat.start("room42", server.url(), "OPENVIDUAPP", "s3cret", "player7", "stun:127.0.0.1");
            Wait.until(() -> Natives.calls.contains("bool eventVoiceChatConnect=true"));
            // Exactly one participant after the second start shows the earlier session was left
            // rather than joined twice.
            Wait.until(() -> server.participants("room42").size() == 1);
            // While connected, the audio mode is switched to in-communication; the end of the test
            // checks it returns to normal.
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
            // Joining turns the mic on; toggling turns it off.
            assertTrue(VoiceChat.isMicUnmuted());
            VoiceChat.toggleMic();
            // The toggle completes on the main looper, so the mute state and the
            // eventVoiceChatMicToggled=false event appear only after idling.
            ShadowLooper.idleMainLooper();
            assertFalse(VoiceChat.isMicUnmuted());
            assertTrue(audio.isMicrophoneMute());
            assertTrue(Natives.calls.contains("bool eventVoiceChatMicToggled=false"));

            WebSocket other = joinAsAnotherPlayer(server, "room42");
            // The remote ID has to match the connection ID the server gives this join.
            String otherId = "con_" + 3;
            // The local state becomes 1 once VoiceChat knows the remote participant.
            // toggleRemoteParticipant returns the new state, 0, and
            // muteUnmuteAllRemoteParticipant(false) returns true and sets it back to 1.
            Wait.until(() -> VoiceChat.getRemoteParticipantLocalState(otherId) == 1);
            assertEquals(0, VoiceChat.toggleRemoteParticipant(otherId));
            assertTrue(VoiceChat.muteUnmuteAllRemoteParticipant(false));
            assertEquals(1, VoiceChat.getRemoteParticipantLocalState(otherId));
            other.close(1000, "bye");
            // Closing the other player's socket removes them, and the state for an ID VoiceChat no
            // longer knows reads -1.
            Wait.until(() -> VoiceChat.getRemoteParticipantLocalState(otherId) == -1);

            VoiceChat.stop();
            // Stopping finishes on the main looper. After idling, the server must show no
            // participants and the audio mode must be back to normal.
            ShadowLooper.idleMainLooper();
            Wait.until(() -> server.participants("room42").isEmpty());
            assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        }
    }

    @Test
    public void micPermissionIsAskedAndFollowed() {
        // Before any grant, RECORD_AUDIO can be asked for, is not held, and counts as denied. The
        // request goes through the activity with request code 101.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        Natives.calls.clear();
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(VoiceChat.canAskForPermissions());
        assertFalse(VoiceChat.hasRequiredPermissions());
        assertTrue(VoiceChat.isPermissionDenied());
        VoiceChat.askForPermissions();
        assertEquals(101, shadow.getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadow.getLastRequestedPermission().requestedPermissions[0]);

        VoiceChat.updatePermission();
        // Opening settings starts the application-details screen. Granting while paused and then
        // resuming must publish eventVoiceChatEnabled once the looper is idled. contains is used
        // because other calls may be recorded as well.
        VoiceChat.openAppSettings();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadow.getNextStartedActivity().getAction());
        controller.pause();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller.resume();
        ShadowLooper.idleMainLooper();
        assertTrue(VoiceChat.hasRequiredPermissions());
        assertTrue(Natives.calls.contains("event eventVoiceChatEnabled="));
    }
}
