/*
 * Joins and follows an OpenVidu room over JSON-RPC on a websocket. execute() opens the socket with
 * the session token as its URL, and onOpen sends joinRoom and keeps its request id. onMessage
 * matches the reply by that id: on success it seeds the session's remote participants and calls
 * roomJoined(); on error it publishes a false connect event. Later participantJoined and
 * participantLeft notifications add and remove ids, and leaveRoom() sends leaveRoom and closes the
 * socket.
 */
package com.brasavex.voicechat.websocket;

import android.util.Log;

import com.brasavex.voicechat.SessionController;
import com.brasavex.voicechat.openvidu.Session;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The session's JSON-RPC signalling over the websocket that the token names: joins the room with
 * the token, tells the controller once joined, and follows the participants the server reports.
 */
public class CustomWebSocket extends WebSocketListener {
    private static final String TAG = "CustomWebSocket";

    private final Session mSession;
    private final SessionController mSessionController;
    /**
     * incrementAndGet makes the first id 1, so no request id can equal the -1 start value of
     * mJoinRoomId.
     */
    private final AtomicInteger mRequestIds = new AtomicInteger();
    private final OkHttpClient mClient = new OkHttpClient();
    private WebSocket mWebSocket;
    private int mJoinRoomId = -1;

    public CustomWebSocket(Session session, String serverAddress, SessionController sessionController) {
        mSession = session;
        mSessionController = sessionController;
    }

    public void execute() {
        mWebSocket = mClient.newWebSocket(new Request.Builder().url(mSession.getToken()).build(), this);
    }

    /**
     * Needs execute() to have set mWebSocket. Each message carries jsonrpc 2.0, the method, the
     * next id and the params, so a leaveRoom after joinRoom carries id 2.
     */
    private int send(String method, JSONObject params) throws JSONException {
        int id = mRequestIds.incrementAndGet();
        mWebSocket.send(new JSONObject().put("jsonrpc", "2.0").put("method", method).put("id", id).put("params", params).toString());
        return id;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        try {
            String clientData = mSession.getLocalParticipant() == null ? "" : mSession.getLocalParticipant().getParticipantId();
            // metadata is sent as a JSON string holding clientData, not as a nested object.
            mJoinRoomId = send("joinRoom", new JSONObject()
                    .put("token", mSession.getToken())
                    .put("session", mSession.getSessionName())
                    .put("platform", "Android")
                    .put("metadata", new JSONObject().put("clientData", clientData).toString())
                    .put("secret", "")
                    .put("recorder", false));
        } catch (JSONException e) {
            Log.e(TAG, "joinRoom", e);
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        try {
            JSONObject message = new JSONObject(text);
            // Only the reply whose id equals the joinRoom id is taken as the join result. Other
            // replies have no method, fall through the checks below and are ignored.
            if (message.has("id") && message.getInt("id") == mJoinRoomId) {
                if (message.has("error")) {
                    Log.e(TAG, "joinRoom refused: " + message.getJSONObject("error"));
                    AppActivity.publishBoolEvent("eventVoiceChatConnect", false);
                    return;
                }
                // A missing value array means nobody else is in the room yet; roomJoined() is
                // still called.
                JSONArray existing = message.getJSONObject("result").optJSONArray("value");
                for (int i = 0; existing != null && i < existing.length(); i++) {
                    mSession.addRemoteParticipant(existing.getJSONObject(i).getString("id"));
                }
                mSessionController.roomJoined();
            } else if ("participantJoined".equals(message.optString("method"))) {
                mSession.addRemoteParticipant(message.getJSONObject("params").getString("id"));
            } else if ("participantLeft".equals(message.optString("method"))) {
                // Leave notifications name the participant by connectionId, while join
                // notifications use id.
                mSession.removeRemoteParticipant(message.getJSONObject("params").getString("connectionId"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "bad message " + text, e);
        }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        Log.e(TAG, "websocket failed", t);
        AppActivity.publishBoolEvent("eventVoiceChatConnect", false);
    }

    public void leaveRoom() {
        try {
            send("leaveRoom", new JSONObject());
        } catch (JSONException e) {
            Log.e(TAG, "leaveRoom", e);
        }
        // OkHttp transmits already queued messages before the close frame, so leaveRoom goes out
        // first; the socket is closed even when building that message failed.
        mWebSocket.close(1000, "leave");
    }
}
