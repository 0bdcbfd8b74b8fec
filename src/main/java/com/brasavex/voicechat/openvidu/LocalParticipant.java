package com.brasavex.voicechat.openvidu;

import android.content.Context;
import android.util.Log;

/**
 * This device in the session. Its audio is WebRTC media, a device that is not part of this
 * project: starting it registers the participant with the session.
 */
public class LocalParticipant {
    private static final String TAG = "LocalParticipant";

    private final String mParticipantId;
    private final Session mSession;

    public LocalParticipant(String participantId, Session session, Context context) {
        mParticipantId = participantId;
        mSession = session;
    }

    public String getParticipantId() {
        return mParticipantId;
    }

    /**
     * Registering here lets CustomWebSocket send this id as clientData on join. Before that,
     * clientData is empty.
     */
    public void startAudio() {
        mSession.setLocalParticipant(this);
        Log.d(TAG, "audio started for " + mParticipantId);
    }
}
