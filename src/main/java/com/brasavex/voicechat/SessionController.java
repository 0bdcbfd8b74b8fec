/*
 * Runs one voice chat connection. startSession creates the audio manager on the UI thread, then
 * POSTs to the server for a connection token with a Basic authorization header. With the token it
 * builds the session and the local participant and opens a web socket. The outcome is published as
 * eventVoiceChatConnect: false on the failure paths, and true from roomJoined. Mic and remote
 * participant calls go to the audio manager and the session, and leaveSession tears down the
 * session, the HTTP client and the audio manager in that order.
 */
package com.brasavex.voicechat;

import android.util.Base64;
import android.util.Log;

import com.brasavex.voicechat.audio.AppRTCAudioManager;
import com.brasavex.voicechat.openvidu.LocalParticipant;
import com.brasavex.voicechat.openvidu.Session;
import com.brasavex.voicechat.utils.CustomHttpClient;
import com.brasavex.voicechat.websocket.CustomWebSocket;

import java.io.IOException;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.DeviceInfoInterface;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionController
{
    private final String TAG = "SessionController";
    private Session m_session;
    private CustomHttpClient m_httpClient;
    public AppActivity m_activity;
    /**
     * Static, so every SessionController shares it. leaveSession clears it on the UI thread, and
     * requestToken ignores a response that arrives after that.
     */
    private static AppRTCAudioManager m_audioManager;
    private String m_serverAddress;
    /**
     * Set once the web socket has started and the session holds it, not when the room is joined;
     * leaveSession clears it.
     */
    private Boolean m_connected = false;


    public SessionController(AppActivity anActivity)
    {
        m_activity = anActivity;
    }

    public void toggleMic()
    {
        AppActivity.publishBoolEvent("eventVoiceChatMicToggled", m_audioManager.toggleMic());
    }

    public boolean isMicUnmuted()
    {
        return m_audioManager.getMicState();
    }

    public int toggleRemoteParticipant(String id)
    {
        // -1 means there is no session, either because no token has arrived yet or because
        // leaveSession has run. Otherwise it returns the session's own result.
        return m_session == null ? -1 : m_session.toggleRemoteParticipant(id);
    }

    public int getRemoteParticipantLocalState(String id)
    {
        return m_session == null ? -1 : m_session.getRemoteParticipantLocalState(id);
    }

    /**
     * false likewise means there is no session.
     */
    public boolean muteUnmuteAllRemoteParticipant(boolean state)
    {
        return m_session == null ? false : m_session.muteUnmuteAllRemoteParticipant(state);
    }

    final void onAudioManagerDevicesChanged(final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices)
    {
        Log.d(TAG, "onAudioManagerDevicesChanged: " + availableDevices + ", "
                + "selected: " + device);
    }

    /**
     * The work runs through runOnUiThread, so this method may return before the audio manager
     * exists; the result arrives later as eventVoiceChatConnect.
     */
    public void startSession(String sessionID, String serverURL, String username, String password, String localParticipantID, String webRTCServer)
    {
        m_activity.runOnUiThread(() -> {
            m_audioManager = AppRTCAudioManager.create(m_activity);

            // If the audio manager fails to start, no HTTP client is created and no token is
            // requested.
            if (!m_audioManager.start(new AudioManagerEventsForwarder(this)))
            {
                AppActivity.publishBoolEvent("eventVoiceChatConnect", false);
                Log.e(TAG, "audio manager start failed");
            }
            else
            {
                // Builds an HTTP Basic header from "user:pass" in base64, on one line.
                m_httpClient = new CustomHttpClient(serverURL, "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP).trim());
                // Kept so startWebSocket can hand the same URL to the web socket and
                // connectionError can log it.
                m_serverAddress = serverURL;
                requestToken(sessionID, localParticipantID, webRTCServer);
            }
        });


    }

    /**
     * The callback drives the rest of setup. A non-empty token leads to getTokenSuccess. An
     * unreadable body, bad JSON, a network failure or an IOException from httpCall reports a
     * failed connect. For the name room1, the body is {"session": "room1"} and the path is
     * /openvidu/api/sessions/room1/connection.
     */
    private void requestToken(final String sessionName, final String localParticipantID, final String webRTCServer) {
        try {
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "{\"session\": " + JSONObject.quote(sessionName) + "}");
            m_httpClient.httpCall("/openvidu/api/sessions/" + sessionName + "/connection", "POST", "application/json", body,
                    new Callback() {
                        @Override
                        public void onResponse(@NotNull Call call, @NotNull Response response) {

                            // leaveSession may have stopped and nulled the shared audio manager
                            // while the request was in flight. In that case the response is
                            // dropped instead of building a session.
                            if (m_audioManager == null)
                            {
                                Log.d(TAG, "audio manager null on response");
                                return;
                            }

                            String responseString;
                            try {
                                responseString = response.body().string();
                            } catch (Exception e) {
                                e.printStackTrace();
                                connectionError();
                                return;
                            }

                            try {
                                JSONObject responseJSON = new JSONObject(responseString);
                                // getString throws JSONException when token is missing, and the
                                // catch below reports that as a failed connect.
                                String token = responseJSON.getString("token");

                                if (token != null && !token.isEmpty()) {
                                    getTokenSuccess(token, sessionName, localParticipantID, webRTCServer);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                connectionError();
                            }
                        }

                        @Override
                        public void onFailure(@NotNull Call call, @NotNull IOException e) {
                            Log.e(TAG, "Error POST /openvidu/api/sessions", e);
                            connectionError();
                        }
                    });

        } catch (IOException e) {
            Log.e(TAG, "Error getting token", e);
            e.printStackTrace();
            connectionError();
        }
    }

    private void getTokenSuccess(String token, String sessionName, String localParticipantID, String webRTCServer)
    {
        // The session and local participant are built before the web socket, because the socket is
        // given m_session.
        m_session = new Session(sessionName, token, webRTCServer, m_activity);
        LocalParticipant localParticipant = new LocalParticipant(localParticipantID, m_session, m_activity.getApplicationContext());
        localParticipant.startAudio();

        if (startWebSocket())
        {
            m_connected = true;
            Log.d(TAG, "voice chat started successfully" + sessionName);
        }
        else
        {
            AppActivity.publishBoolEvent("eventVoiceChatConnect", false);
        }
    }

    private boolean startWebSocket()
    {
        // The socket receives the session, the server URL and this controller; setWebSocket then
        // links the socket back to the session.
        CustomWebSocket ws = new CustomWebSocket(m_session, m_serverAddress, this);
        ws.execute();

        if (m_session != null)
        {
            m_session.setWebSocket(ws);
            return true;
        }

        return false;
    }

    /**
     * Reports a successful connect. Before that it toggles the mic once, except on devices whose
     * model name contains the checked text, where the mic keeps its state.
     */
    public void roomJoined()
    {
        if (!DeviceInfoInterface.getDeviceModel().toUpperCase().contains("VIVO"))
        {
            toggleMic();
        }

        AppActivity.publishBoolEvent("eventVoiceChatConnect", true);
    }

    private void connectionError()
    {
        Log.d(TAG, "Error connecting to " + m_serverAddress);
        AppActivity.publishBoolEvent("eventVoiceChatConnect", false);
    }

    /**
     * Steps run in this order: the session is left and dropped, the connected flag is cleared, and
     * the HTTP client is disposed. Last, the audio manager is stopped and cleared on the UI
     * thread, possibly after this method returns.
     */
    public void leaveSession()
    {
        if (m_session != null)
        {
            m_session.leaveSession();
            m_session = null;
        }
        m_connected = false;

        if (m_httpClient != null)
        {
            m_httpClient.dispose();
        }

        m_activity.runOnUiThread(() -> {
            if (m_audioManager != null)
            {
                m_audioManager.stop();
                m_audioManager = null;
            }
        });

    }


    public boolean isConnected()
    {
        return m_connected;
    }





}
