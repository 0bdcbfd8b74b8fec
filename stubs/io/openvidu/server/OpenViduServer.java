/*
 * A token request stores a token in mTokens; a socket's joinRoom consumes it and adds the socket
 * to mSessions, and leaveRoom, a closing socket or a failed one removes it.
 */
package io.openvidu.server;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for an OpenVidu server (a server that can't be had), on loopback. It answers the token
 * request (POST /openvidu/api/sessions/{id}/connection, basic auth as OPENVIDUAPP) with a token
 * that is its own websocket URL, and serves the session's JSON-RPC on /openvidu: joinRoom (the
 * reply lists the participants already there), leaveRoom and ping, with participantJoined and
 * participantLeft notifications to the others.
 */
public class OpenViduServer implements Closeable {
    private final MockWebServer mServer = new MockWebServer();
    private final String mAuthorization;
    private final AtomicInteger mIds = new AtomicInteger();
    /** token → session id */
    private final Map<String, String> mTokens = new ConcurrentHashMap<>();
    /** session id → connection id → its socket */
    private final Map<String, Map<String, WebSocket>> mSessions = new ConcurrentHashMap<>();

    public OpenViduServer(String secret) throws IOException {
        mAuthorization = "Basic " + Base64.encodeToString(("OPENVIDUAPP:" + secret).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return OpenViduServer.this.dispatch(request);
            }
        });
        mServer.start(InetAddress.getLoopbackAddress(), 0);
    }

    /** The server URL, as VoiceChat.start takes it. */
    public String url() {
        return "http://" + mServer.getHostName() + ":" + mServer.getPort();
    }

    /** The connection ids in a session. */
    public synchronized java.util.Set<String> participants(String sessionId) {
        return new java.util.HashSet<>(mSessions.getOrDefault(sessionId, new ConcurrentHashMap<>()).keySet());
    }

    private MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        if (path.startsWith("/openvidu/api/sessions/") && path.endsWith("/connection") && "POST".equals(request.getMethod())) {
            if (!mAuthorization.equals(request.getHeader("Authorization"))) {
                return new MockResponse().setResponseCode(401);
            }
            // Any session id is accepted without first being created, whereas OpenVidu answers 404
            // for a session that does not exist.
            String sessionId = path.substring("/openvidu/api/sessions/".length(), path.length() - "/connection".length());
            String connectionId = "con_" + mIds.incrementAndGet();
            String token = "ws://" + mServer.getHostName() + ":" + mServer.getPort() + "/openvidu?sessionId=" + sessionId + "&token=tok_" + connectionId;
            mTokens.put(token, sessionId);
            return json(200, "{\"id\":\"" + connectionId + "\",\"token\":" + JSONObject.quote(token) + "}");
        }
        if (path.startsWith("/openvidu")) {
            return new MockResponse().withWebSocketUpgrade(new Connection());
        }
        return new MockResponse().setResponseCode(404);
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }

    /** One participant's websocket. */
    private class Connection extends WebSocketListener {
        private String mSessionId;
        private String mConnectionId;

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject request = new JSONObject(text);
                int id = request.getInt("id");
                JSONObject params = request.optJSONObject("params");
                switch (request.getString("method")) {
                    case "joinRoom":
                        join(webSocket, id, params.getString("token"), params.optString("metadata"));
                        break;
                    case "leaveRoom":
                        leave();
                        reply(webSocket, id, new JSONObject().put("sessionId", mSessionId));
                        break;
                    case "ping":
                        reply(webSocket, id, new JSONObject().put("value", "pong"));
                        break;
                    // Only joinRoom, leaveRoom and ping are served; OpenVidu's other methods, such
                    // as publishVideo, get a -32601 error here.
                    default:
                        webSocket.send(new JSONObject().put("jsonrpc", "2.0").put("id", id)
                                .put("error", new JSONObject().put("code", -32601).put("message", "Method not found")).toString());
                }
            } catch (JSONException e) {
                webSocket.close(1003, "bad JSON-RPC");
            }
        }

        private void join(WebSocket webSocket, int id, String token, String metadata) throws JSONException {
            String sessionId = mTokens.remove(token);
            if (sessionId == null) {
                webSocket.send(new JSONObject().put("jsonrpc", "2.0").put("id", id)
                        .put("error", new JSONObject().put("code", 401).put("message", "Token not valid")).toString());
                return;
            }
            mSessionId = sessionId;
            mConnectionId = token.substring(token.indexOf("token=tok_") + "token=tok_".length());
            JSONArray existing = new JSONArray();
            Map<String, WebSocket> session;
            synchronized (OpenViduServer.this) {
                session = mSessions.computeIfAbsent(sessionId, key -> new ConcurrentHashMap<>());
                for (String other : session.keySet()) {
                    existing.put(new JSONObject().put("id", other));
                }
                session.put(mConnectionId, webSocket);
            }
            // Participants already there are listed by id only, without the metadata and streams
            // OpenVidu includes.
            reply(webSocket, id, new JSONObject().put("id", mConnectionId).put("sessionId", sessionId).put("value", existing));
            notifyOthers("participantJoined", new JSONObject().put("id", mConnectionId).put("metadata", metadata));
        }

        private void leave() throws JSONException {
            if (mSessionId == null) {
                return;
            }
            Map<String, WebSocket> session = mSessions.get(mSessionId);
            if (session != null && session.remove(mConnectionId) != null) {
                notifyOthers("participantLeft", new JSONObject().put("connectionId", mConnectionId).put("reason", "disconnect"));
            }
        }

        private void reply(WebSocket webSocket, int id, JSONObject result) throws JSONException {
            webSocket.send(new JSONObject().put("jsonrpc", "2.0").put("id", id).put("result", result).toString());
        }

        private void notifyOthers(String method, JSONObject params) throws JSONException {
            String message = new JSONObject().put("jsonrpc", "2.0").put("method", method).put("params", params).toString();
            for (Map.Entry<String, WebSocket> entry : mSessions.get(mSessionId).entrySet()) {
                if (!entry.getKey().equals(mConnectionId)) {
                    entry.getValue().send(message);
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            try {
                leave();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            try {
                leave();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void close() throws IOException {
        mServer.shutdown();
    }
}
