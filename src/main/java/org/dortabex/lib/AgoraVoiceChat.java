/*
 * Connects native code to the Agora RTC engine for a voice-only chat. Static entry points create
 * the engine, join or leave a channel, move the local user between listener and speaker, mute,
 * apply voice presets and probe the network, and results go back to native code through the
 * callbacks declared here. All methods share one static engine in mRtcEngine; while it is null,
 * the entry points report an error instead of acting. init must run before joinChannel, and the
 * mic and filter methods act on the joined channel. Engine events arrive in AgoraRtcEventHandler,
 * which turns SDK codes, speaker volumes and probe results into native calls.
 */
package org.dortabex.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.UserInfo;
import io.agora.rtc2.internal.LastmileProbeConfig;

import org.norvanex.lib.NorvanexActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgoraVoiceChat {
    private static final String TAG = "AgoraVoiceChat";
    /**
     * Codes sent to nativeOnConnectionStateChange. These integer values are what native code
     * receives, so renumbering them changes its input. The engine's own state numbers differ (1 to
     * 5), and onConnectionStateChanged maps between the two.
     */
    public enum ConnectionState {
        CONNECTING(0),
        CONNECTED(1),
        DISCONNECTED(2),
        RECONNECTING(3),
        FAILED(4);

        private final int value;

        ConnectionState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Last non-empty app ID passed to init. joinChannel and leaveChannel rebuild the engine with
     * init(""), and this stored value lets them reuse the same ID.
     */
    private static String mAppID = "";
    private static Context context = null;
    /**
     * Single shared engine. It is null until init succeeds and again after destroy, and every
     * other public method checks it before use.
     */
    private static RtcEngine mRtcEngine = null;
    /**
     * Text reported by testInternetSpeed. onLastmileQuality replaces it and onLastmileProbeResult
     * appends to it, so it reads "FAILED" only until the first quality callback and afterwards
     * holds whatever the most recent probe left.
     */
    private static String mNetworkQuality = "FAILED";

    /**
     * Chooses the preset setter by filterType: 0 is voice beautifier, 1 is audio effect, 2 is
     * voice conversion, and presetId must be a constant of the matching kind. Any other filterType
     * is only logged, with no native error. The SDK result is logged but not returned or reported
     * to native code.
     */
    public static void applyVoiceFilter(int filterType, int presetId) {
        if (mRtcEngine == null) {
            nativeOnError("SDK not initialized");
            return;
        }
        int result = -1;
        if (filterType == 0) {
            result = mRtcEngine.setVoiceBeautifierPreset(presetId);
        } else if (filterType == 1) {
            result = mRtcEngine.setAudioEffectPreset(presetId);
        } else if (filterType == 2) {
            result = mRtcEngine.setVoiceConversionPreset(presetId);
        } else {
            Log.e(TAG, "[VF_DEBUG] applyVoiceFilter: unknown presetType: " + filterType);
            return;
        }
        Log.i(TAG, "[VF_DEBUG] applyVoiceFilter: presetType=" + filterType + " presetId=0x" + Integer.toHexString(presetId) + " result=" + result);
    }

    /**
     * Turns off all three preset kinds, so it undoes whichever filterType applyVoiceFilter used.
     * leaveMic calls it before returning the user to audience.
     */
    public static void clearVoiceFilter() {
        if (mRtcEngine == null) {
            nativeOnError("SDK not initialized");
            return;
        }
        // Clear all presets
        mRtcEngine.setAudioEffectPreset(Constants.AUDIO_EFFECT_OFF);
        mRtcEngine.setVoiceBeautifierPreset(Constants.VOICE_BEAUTIFIER_OFF);
        mRtcEngine.setVoiceConversionPreset(Constants.VOICE_CONVERSION_OFF);
        Log.i(TAG, "[VF_DEBUG] clearVoiceFilter: all presets cleared");
    }

    // JNI method declarations
    private static native void nativeOnConnectionStateChange(int state);
    private static native void nativeOnJoinChannelSuccess();
    private static native void nativeOnLeaveChannel();
    private static native void nativeOnRenewTokenRequest();
    private static native void nativeOnError(String message);
    private static native void nativeOnInternetSpeedTest(String networkQuality);
    private static native void nativeOnVolumeIndication(String speakersJson);
    private static native void nativeOnMicMute(boolean muted);
    private static native void nativeOnSpeakerMute(boolean muted);
    private static native void nativeOnMicJoin();
    private static native void nativeOnMicLeave();

    /**
     * RtcEngine.destroy is static and releases the SDK's engine instance. Clearing the field sends
     * later calls down their "not initialized" paths until init runs again.
     */
    public static void destroy() {
        if (mRtcEngine != null) {
            RtcEngine.destroy();
            mRtcEngine = null;
        }
    }

    /**
     * On failure it reports to native code and then rethrows as a RuntimeException. The recovery
     * paths in joinChannel and leaveChannel therefore propagate that exception to their own
     * callers.
     */
    public static void init(String appID) {
        // An empty app ID, as this class's own re-init calls pass, reuses the stored one.
        if (!appID.isEmpty()) {
            mAppID = appID;
        }
        context = NorvanexActivity.getContext();
        RtcEngineConfig config = new RtcEngineConfig();
        config.mAppId = mAppID;
        config.mEventHandler = new AgoraRtcEventHandler();
        config.mContext = context;
        try {
            mRtcEngine = RtcEngine.create(context, mAppID, config.mEventHandler);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            nativeOnError("Failed to initialize Agora RTC SDK: " + e.getMessage());
            throw new RuntimeException("Failed to initialize Agora RTC SDK", e);
        }
    }

    /**
     * Configures the engine, then joins as an audience member identified by the string userID
     * rather than a numeric uid; the volume callback later resolves uids back to this account
     * string. Both volume arguments go to the SDK unchanged. Success is reported later by
     * onJoinChannelSuccess, not by this method.
     */
    public static void joinChannel(
        String userID,
        String channelName,
        String token,
        int channelProfile,
        int audioProfile,
        int audioScenario,
        int captureVolume,
        int playbackVolume
    ) {
        Log.d(TAG, "joinChannel");
        if (mRtcEngine == null) {
            nativeOnConnectionStateChange(ConnectionState.FAILED.getValue());
            nativeOnError("sdk not initialized");
            // With no engine, this reports FAILED and rebuilds the engine but does not join, so
            // native code has to call joinChannel again.
            init("");
            return;
        }
        // Scenario, audio profile and channel profile are all set before the join. Their results
        // are only logged.
        int scResult = mRtcEngine.setAudioScenario(audioScenario);
        int apResult = mRtcEngine.setAudioProfile(audioProfile);
        int cpResult = mRtcEngine.setChannelProfile(channelProfile);
        Log.i(TAG, "[VF_DEBUG] joinChannel options: CP=" + channelProfile + " AP=" + audioProfile + " AS=" + audioScenario + " setCP=" + cpResult + " setAP=" + apResult + " setAS=" + scResult);
        mRtcEngine.setDefaultAudioRoutetoSpeakerphone(true);
        // Requests onAudioVolumeIndication every 500 ms, with a smoothing factor of 3 and no voice
        // activity detection.
        mRtcEngine.enableAudioVolumeIndication(500, 3, false);
        // Set audio capture and playback volumes
        mRtcEngine.adjustRecordingSignalVolume(captureVolume);
        mRtcEngine.adjustPlaybackSignalVolume(playbackVolume);
        // Join as audience, subscribing to audio only
        ChannelMediaOptions options = new ChannelMediaOptions();
        options.autoSubscribeAudio = true;
        options.autoSubscribeVideo = false;
        options.clientRoleType = Constants.CLIENT_ROLE_AUDIENCE;
        int result = mRtcEngine.joinChannelWithUserAccount(token, channelName, userID, options);
        if (result != 0) {
            if (result == -17) {
                // Already in the channel, just notify success
                nativeOnJoinChannelSuccess();
            } else if (result == -7){
                // SDK not initialized, need to init
                destroy();
                // After the rebuild the join is not retried, and no callback is sent on this path.
                init("");
            } else {
                nativeOnConnectionStateChange(ConnectionState.FAILED.getValue());
                // The join returns negative codes while getErrorDescription takes the positive
                // one, hence Math.abs; for example, -2 is described as error 2.
                nativeOnError("Failed to join channel: " + RtcEngine.getErrorDescription(Math.abs(result)));
            }
        } else {
            Log.d(TAG, "joinChannel: channelID: " + channelName + ", userID: " + userID);
        }
    }

    /**
     * Switches the role to broadcaster and unmutes the local stream so the user is heard.
     * nativeOnMicJoin is sent whatever the two SDK results are; those are only logged.
     */
    public static void joinMic() {
        if (mRtcEngine == null) {
            nativeOnError("SDK not initialized");
            return;
        }

        Log.i(TAG, "joinMic: joining microphone");
        // Join the microphone
        int roleResult = mRtcEngine.setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
        int muteResult = mRtcEngine.muteLocalAudioStream(false);
        Log.i(TAG, "[VF_DEBUG] joinMic: setClientRole=" + roleResult + " muteLocalAudioStream=" + muteResult);
        nativeOnMicJoin();
    }

    public static void leaveChannel() {
        Log.d(TAG, "leaveChannel");
        if (mRtcEngine == null) {
            // Native code is told the channel was left even though no engine exists, and then the
            // engine is rebuilt for the next join.
            nativeOnLeaveChannel();
            nativeOnError("SDK not initialized");
            init("");
            return;
        }
        // A result of 0 sends nothing here; nativeOnLeaveChannel comes later from onLeaveChannel.
        int result = mRtcEngine.leaveChannel();
        if (result != 0) {
            if (result == -7){ // SDK not initialized, need to init
                destroy();
                init("");
            } else {
                nativeOnConnectionStateChange(ConnectionState.FAILED.getValue());
                nativeOnError("Failed to leave channel: " + RtcEngine.getErrorDescription(Math.abs(result)));
            }
        }
    }

    /**
     * Reverses joinMic. Filters are cleared first so a later joinMic starts without presets, then
     * the role drops to audience and the local stream is muted. nativeOnMicLeave is sent
     * regardless of the SDK results.
     */
    public static void leaveMic() {
        if (mRtcEngine == null) {
            nativeOnError("SDK not initialized");
            return;
        }

        Log.i(TAG, "leaveMic: leaving microphone");
        // Reset voice filters
        clearVoiceFilter();
        // Switch to audience role
        mRtcEngine.setClientRole(Constants.CLIENT_ROLE_AUDIENCE);
        mRtcEngine.muteLocalAudioStream(true);

        nativeOnMicLeave();
    }

    /**
     * Stops publishing local audio without changing the client role; unmuteMic reverses it. Both
     * report the new state through nativeOnMicMute.
     */
    public static void muteMic() {
        if (mRtcEngine == null) {
            nativeOnError("SDK not initialized");
            return;
        }

        Log.i(TAG, "muteMic: muting microphone");
        mRtcEngine.muteLocalAudioStream(true);
        nativeOnMicMute(true);
    }
    /**
     * Stops receiving every remote audio stream, so nothing from the channel is played;
     * unmuteSpeaker reverses it. Both report through nativeOnSpeakerMute.
     */
    public static void muteSpeaker() {
        if (mRtcEngine == null) {
            nativeOnError("SDK not initialized");
            return;
        }

        Log.i(TAG, "muteSpeaker: muting speaker");
        mRtcEngine.muteAllRemoteAudioStreams(true);
        nativeOnSpeakerMute(true);
    }
    /**
     * Hands a new token to the engine, and its result is ignored. onTokenPrivilegeWillExpire is
     * what asks native code for a token, via nativeOnRenewTokenRequest.
     */
    public static void renewToken(String token) {
        if (mRtcEngine == null) {
            nativeOnError("SDK not initialized");
            return;
        }

        mRtcEngine.renewToken(token);
    }

    /**
     * Applies the same playback adjustment that joinChannel makes at join time. The result is only
     * logged.
     */
    public static void setSpeakerVolume(int volume) {
        if (mRtcEngine == null) {
            nativeOnError("SDK not initialized");
            return;
        }

        int result = mRtcEngine.adjustPlaybackSignalVolume(volume);
        Log.i(TAG, "setSpeakerVolume: volume=" + volume + " result=" + result);
    }

    /**
     * Starts a last-mile probe of uplink and downlink. While it runs, the handler's quality and
     * result callbacks build mNetworkQuality.
     */
    public static void testInternetSpeed() {
        if (mRtcEngine == null) {
            nativeOnError("SDK not initialized");
            return;
        }

        LastmileProbeConfig config = new LastmileProbeConfig();
        config.probeUplink = true;
        config.probeDownlink = true;
        config.expectedDownlinkBitrate = 100000;
        config.expectedUplinkBitrate = 100000;
        mRtcEngine.startLastmileProbeTest(config);

        // After 40 seconds the probe is stopped and whatever quality text has accumulated is
        // reported. An engine destroyed meanwhile has nothing left to stop.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (mRtcEngine != null) mRtcEngine.stopLastmileProbeTest();
                nativeOnInternetSpeedTest(mNetworkQuality);
            }
        }, 40000);
    }

    public static void unmuteMic() {
        if (mRtcEngine == null) {
            nativeOnError("SDK not initialized");
            return;
        }

        Log.i(TAG, "unmuteMic: unmuting microphone");
        mRtcEngine.muteLocalAudioStream(false);
        nativeOnMicMute(false);
    }

    public static void unmuteSpeaker() {
        if (mRtcEngine == null) {
            nativeOnError("SDK not initialized");
            return;
        }

        Log.i(TAG, "unmuteSpeaker: unmuting speaker");
        mRtcEngine.muteAllRemoteAudioStreams(false);
        nativeOnSpeakerMute(false);
    }

    /**
     * Receives engine events and forwards them to native code. It reads and writes the outer
     * class's static fields, so it works on the same engine and quality text as the public
     * methods.
     */
    private static class AgoraRtcEventHandler extends IRtcEngineEventHandler {
        @Override
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
            try {
                JSONObject json = new JSONObject();
                JSONArray speakersArray = new JSONArray();
                
                json.put("totalVolume", totalVolume);

                for (AudioVolumeInfo speaker : speakers) {
                    if (speaker != null) {
                        // Worked example: volume 255 gives 1.0, then 1.0 / 1.5 ≈ 0.667; volume 51
                        // gives 0.2, then 0.2 / 0.7 ≈ 0.286. Energy rises steeply at low volume
                        // and never exceeds 2/3.
                        double logVolume = speaker.volume / 255.0; // agora volume range is [0, 255]
                        double volume = logVolume / (0.5 + logVolume);

                        UserInfo userInfo = new UserInfo();
                        // Speakers are reported by account string. A uid that cannot be resolved
                        // is left out of the array and reported as an error, so the array can be
                        // shorter than speakers.
                        int uInfoRes = mRtcEngine.getUserInfoByUid(speaker.uid, userInfo);
                        if (uInfoRes < 0) {
                            nativeOnError("Failed to get user info by uid: " + uInfoRes);
                            continue;
                        }
                        String gameCode = userInfo.userAccount; // This is `gameCode`
                        JSONObject speakerJson = new JSONObject();

                        speakerJson.put("gameCode", gameCode);
                        speakerJson.put("energy", volume);

                        speakersArray.put(speakerJson);
                    }
                }

                json.put("speakers", speakersArray);
                
                String jsonString = json.toString();
                Log.d(TAG, "onAudioVolumeIndication: " + jsonString);
                // The payload has the shape {"totalVolume": n, "speakers": [{"gameCode": account,
                // "energy": 0 to 2/3}]}. If building the JSON fails, this indication is only
                // logged and dropped.
                nativeOnVolumeIndication(jsonString);
            } catch (JSONException e) {
                Log.e(TAG, "Error creating JSON in onAudioVolumeIndication: " + e.getMessage());
            }
        }

        @Override
        public void onConnectionStateChanged(int state, int reason) {
            super.onConnectionStateChanged(state, reason);
            Log.d(TAG, String.format("onConnectionStateChanged state: %d, reason: %d", state, reason));
            // Only some transitions reach native code. Disconnected (1) is sent only with reason
            // 8, connecting (2) never, connected and reconnecting always. Failed (5) maps to
            // DISCONNECTED for reason 3 and to FAILED otherwise, and both failed cases also send
            // an error text.
            if (state == 1) {
                // CONNECTION_STATE_TYPE.Disconnected
                if (reason == 8) {
                    nativeOnConnectionStateChange(ConnectionState.FAILED.getValue());
                    nativeOnError("onConnectionStateChanged state: " + state + ", reason: " + reason);
                }
            } else if (state == 3) {
                // CONNECTION_STATE_TYPE.Connected
                nativeOnConnectionStateChange(ConnectionState.CONNECTED.getValue());
            } else if (state == 4) {
                // CONNECTION_STATE_TYPE.Reconnecting
                nativeOnConnectionStateChange(ConnectionState.RECONNECTING.getValue());
            } else if (state == 5) {
                // CONNECTION_STATE_TYPE.Failed
                if (reason == 3) {
                    nativeOnConnectionStateChange(ConnectionState.DISCONNECTED.getValue());
                } else {
                    nativeOnConnectionStateChange(ConnectionState.FAILED.getValue());
                }
                nativeOnError("onConnectionStateChanged state: " + state + ", reason: " + reason);
            }
        }

        @Override
        public void onError(int err) {
            super.onError(err);
            // err is positive here, so it goes to getErrorDescription as is.
            nativeOnError("onError code: " + err + ", message " + RtcEngine.getErrorDescription(err));
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            Log.d(TAG, String.format("onJoinChannelSuccess channel %s uid %d",channel,uid));
            nativeOnJoinChannelSuccess();
        }

        @Override
        public void onLastmileProbeResult(LastmileProbeResult result) {
            // Appends to the text that onLastmileQuality set, so if the quality callback came
            // first the report reads "Network Quality: Good, Rtt: ...". Each further result adds
            // another segment.
            mNetworkQuality += ", Rtt: " + result.rtt + "ms," +
                            " DownlinkAvailableBandwidth: " + result.downlinkReport.availableBandwidth + "Kbps," +
                            " DownlinkJitter: " + result.downlinkReport.jitter + "ms," +
                            " DownlinkLoss: " + result.downlinkReport.packetLossRate + "%," +
                            " UplinkAvailableBandwidth: " + result.uplinkReport.availableBandwidth + "Kbps," +
                            " UplinkJitter: " + result.uplinkReport.jitter + "ms," +
                            " UplinkLoss: " + result.uplinkReport.packetLossRate + "%";
            Log.d(TAG, "onLastmileProbeTestResult: " + mNetworkQuality);
        }
        
        @Override
        public void onLastmileQuality(int quality) {
            String qualityText;
            switch (quality) {
                case 1:
                    qualityText = "Excellent";
                    break;
                case 2:
                    qualityText = "Good";
                    break;
                case 3:
                    qualityText = "Poor";
                    break;
                case 4:
                    qualityText = "Bad";
                    break;
                case 5:
                    qualityText = "Very Bad";
                    break;
                case 6:
                    qualityText = "Down";
                    break;
                default:
                    qualityText = "Unknown";
                    break;
            }
            // Replaces the whole text, dropping any probe details appended earlier. Quality codes
            // outside 1 to 6 read "Unknown".
            mNetworkQuality = "Network Quality: " + qualityText;
            Log.d(TAG, "onLastmileQuality: " + mNetworkQuality);
        }
        
        @Override
        public void onLeaveChannel(RtcStats rtcStats) {
            super.onLeaveChannel(rtcStats);
            Log.d(TAG, "onLeaveChannel");
            // Completes leaveChannel's success path.
            nativeOnLeaveChannel();
        }
        
        @Override
        public void onTokenPrivilegeWillExpire(String token) {
            Log.d(TAG, "onTokenPrivilegeWillExpire");
            nativeOnRenewTokenRequest();
        }
    }
}
