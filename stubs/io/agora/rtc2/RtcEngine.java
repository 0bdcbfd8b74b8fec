/*
 * Channel, role, mute and volume fields are read by the posted callbacks when they run.
 */
package io.agora.rtc2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.agora.rtc2.internal.LastmileProbeConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for the Agora RTC engine (a media engine, not rebuilt). Its event handler is
 * called, on the main looper, as the calls imply: joining gives the join and a connected state,
 * leaving gives onLeaveChannel, a lastmile probe gives quality and probe results from the expected
 * bitrates, and, while in a channel, volume indication reports the local speaker at the recording
 * volume when its mic is open. The engine and its handler are kept so that a test can play the
 * engine's other events.
 */
public class RtcEngine {
    private static final int CONNECTION_STATE_CONNECTED = 3;
    private static final int CONNECTION_CHANGED_JOIN_SUCCESS = 1;
    private static final int ERR_JOIN_CHANNEL_REJECTED = 17;
    public static RtcEngine instance;

    public final IRtcEngineEventHandler handler;
    public String token;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, String> mAccounts = new HashMap<>();
    private String mChannel;
    private int mLocalUid;
    private int mClientRole = Constants.CLIENT_ROLE_AUDIENCE;
    private boolean mLocalAudioMuted;
    private int mRecordingVolume = 100;
    private int mIndicationIntervalMs;

    private RtcEngine(IRtcEngineEventHandler eventHandler) {
        handler = eventHandler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler eventHandler) throws Exception {
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("invalid app ID");
        }
        instance = new RtcEngine(eventHandler);
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) {
            instance.mChannel = null;
            instance = null;
        }
    }

    /**
     * Gives "error " and the code, not Agora's description of it.
     */
    public static String getErrorDescription(int error) {
        return "error " + error;
    }

    /**
     * Preset and profile setters here ignore their argument and return 0 without applying
     * anything.
     */
    public int setVoiceBeautifierPreset(int preset) {
        return 0;
    }

    public int setAudioEffectPreset(int preset) {
        return 0;
    }

    public int setVoiceConversionPreset(int preset) {
        return 0;
    }

    public int setAudioScenario(int scenario) {
        return 0;
    }

    public int setAudioProfile(int profile) {
        return 0;
    }

    public int setChannelProfile(int profile) {
        return 0;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean speakerphone) {
        return 0;
    }

    public int enableAudioVolumeIndication(int intervalMs, int smooth, boolean reportVad) {
        mIndicationIntervalMs = intervalMs;
        return 0;
    }

    public int adjustRecordingSignalVolume(int volume) {
        mRecordingVolume = volume;
        return 0;
    }

    public int adjustPlaybackSignalVolume(int volume) {
        return volume < 0 || volume > 400 ? -2 : 0;
    }

    public int joinChannelWithUserAccount(String channelToken, String channelName, String userAccount, ChannelMediaOptions options) {
        if (mChannel != null) {
            return -ERR_JOIN_CHANNEL_REJECTED;
        }
        token = channelToken;
        mChannel = channelName;
        // The uid is the account's hash with its sign bit cleared, so it is never negative, rather
        // than one Agora assigns.
        mLocalUid = userAccount.hashCode() & 0x7fffffff;
        mAccounts.put(mLocalUid, userAccount);
        if (options.clientRoleType != null) {
            mClientRole = options.clientRoleType;
        }
        mMainHandler.post(() -> {
            handler.onConnectionStateChanged(CONNECTION_STATE_CONNECTED, CONNECTION_CHANGED_JOIN_SUCCESS);
            handler.onJoinChannelSuccess(channelName, mLocalUid, 0);
        });
        if (mIndicationIntervalMs > 0) {
            mMainHandler.postDelayed(this::indicateVolume, mIndicationIntervalMs);
        }
        return 0;
    }

    private void indicateVolume() {
        if (mChannel == null || instance != this) {
            return;
        }
        boolean speaking = mClientRole == Constants.CLIENT_ROLE_BROADCASTER && !mLocalAudioMuted;
        IRtcEngineEventHandler.AudioVolumeInfo[] speakers;
        if (speaking) {
            IRtcEngineEventHandler.AudioVolumeInfo local = new IRtcEngineEventHandler.AudioVolumeInfo();
            local.uid = mLocalUid;
            // Scales the 0 to 400 recording level to 0 to 255 rather than measuring it: the
            // default 100 gives 25500 / 400 = 63.
            local.volume = Math.min(255, mRecordingVolume * 255 / 400);
            speakers = new IRtcEngineEventHandler.AudioVolumeInfo[]{local};
        } else {
            speakers = new IRtcEngineEventHandler.AudioVolumeInfo[0];
        }
        handler.onAudioVolumeIndication(speakers, speaking ? speakers[0].volume : 0);
        mMainHandler.postDelayed(this::indicateVolume, mIndicationIntervalMs);
    }

    public int getUserInfoByUid(int uid, UserInfo userInfo) {
        String account = mAccounts.get(uid);
        if (account == null) {
            return -2;
        }
        userInfo.uid = uid;
        userInfo.userAccount = account;
        return 0;
    }

    public int leaveChannel() {
        if (mChannel != null) {
            mChannel = null;
            mMainHandler.post(() -> handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats()));
        }
        return 0;
    }

    public int setClientRole(int role) {
        mClientRole = role;
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        mLocalAudioMuted = muted;
        return 0;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        return 0;
    }

    public int renewToken(String newToken) {
        token = newToken;
        return 0;
    }

    public int startLastmileProbeTest(LastmileProbeConfig config) {
        mMainHandler.post(() -> {
            // Bandwidth is the expected bitrate divided by 1000, not measured: 500000 gives 500.
            int downlinkKbps = config.probeDownlink ? config.expectedDownlinkBitrate / 1000 : 0;
            int uplinkKbps = config.probeUplink ? config.expectedUplinkBitrate / 1000 : 0;
            handler.onLastmileQuality(downlinkKbps > 0 && uplinkKbps > 0 ? 1 : 0);
            IRtcEngineEventHandler.LastmileProbeResult result = new IRtcEngineEventHandler.LastmileProbeResult();
            result.downlinkReport.availableBandwidth = downlinkKbps;
            result.uplinkReport.availableBandwidth = uplinkKbps;
            handler.onLastmileProbeResult(result);
        });
        return 0;
    }

    public int stopLastmileProbeTest() {
        return 0;
    }
}
