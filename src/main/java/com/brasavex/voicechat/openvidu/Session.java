package com.brasavex.voicechat.openvidu;

import com.brasavex.voicechat.websocket.CustomWebSocket;

import org.cocos2dx.cpp.AppActivity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An OpenVidu session: its token, the local participant and the remote ones, each with whether it
 * is muted here. A local state is 1 when the participant is heard, 0 when muted here and -1 when
 * unknown.
 */
public class Session {
    private final String mSessionName;
    private final String mToken;
    /**
     * Value is true when muted here. A concurrent map, since OkHttp websocket callbacks change it
     * on their own thread while others read.
     */
    private final Map<String, Boolean> mRemoteMuted = new ConcurrentHashMap<>();
    private LocalParticipant mLocalParticipant;
    private CustomWebSocket mWebSocket;

    public Session(String sessionName, String token, String webRTCServer, AppActivity activity) {
        mSessionName = sessionName;
        mToken = token;
    }

    public String getSessionName() {
        return mSessionName;
    }

    public String getToken() {
        return mToken;
    }

    public LocalParticipant getLocalParticipant() {
        return mLocalParticipant;
    }

    void setLocalParticipant(LocalParticipant participant) {
        mLocalParticipant = participant;
    }

    public void setWebSocket(CustomWebSocket webSocket) {
        mWebSocket = webSocket;
    }

    public void addRemoteParticipant(String id) {
        // putIfAbsent keeps the local mute choice when the server reports the same participant
        // again.
        mRemoteMuted.putIfAbsent(id, false);
    }

    public void removeRemoteParticipant(String id) {
        mRemoteMuted.remove(id);
    }

    /**
     * Returns the new state: a muted participant becomes heard and returns 1, a heard one returns
     * 0, an unknown id returns -1 and nothing changes.
     */
    public int toggleRemoteParticipant(String id) {
        Boolean muted = mRemoteMuted.get(id);
        if (muted == null) {
            return -1;
        }
        mRemoteMuted.put(id, !muted);
        return muted ? 1 : 0;
    }

    public int getRemoteParticipantLocalState(String id) {
        Boolean muted = mRemoteMuted.get(id);
        return muted == null ? -1 : (muted ? 0 : 1);
    }

    /**
     * Mutes every remote participant when state is true, unmutes them when false. Returns false
     * when there is nobody to apply it to.
     */
    public boolean muteUnmuteAllRemoteParticipant(boolean state) {
        // Participants added during this loop may be missed; a newcomer starts heard.
        for (String id : mRemoteMuted.keySet()) {
            mRemoteMuted.put(id, state);
        }
        // With nobody present nothing changes and false comes back.
        return !mRemoteMuted.isEmpty();
    }

    /**
     * The server is told first. Dropping the socket means a second call sends nothing, and all
     * participant state is cleared.
     */
    public void leaveSession() {
        if (mWebSocket != null) {
            mWebSocket.leaveRoom();
            mWebSocket = null;
        }
        mRemoteMuted.clear();
        mLocalParticipant = null;
    }
}
