/*
 * Drives the platform AudioManager for one voice session. start() records the current mode,
 * speakerphone and mute states and takes transient voice-communication focus. It then switches to
 * communication mode with the mic muted, builds the device list, routes to the chosen device and
 * reports the choice through the callback. stop() restores the recorded states in reverse and
 * releases focus. toggleMic() flips mute, and mRunning refuses a second start and makes stop
 * without start a no-op.
 */
package com.brasavex.voicechat.audio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Audio for a voice session: communication mode and focus while it runs, the output device
 * (a wired headset, then Bluetooth, else the speaker), and the mic, which starts muted.
 * stop() puts back what start() found.
 */
public class AppRTCAudioManager {
    private static final String TAG = "AppRTCAudioManager";

    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context mContext;
    private final AudioManager mAudioManager;
    private AudioFocusRequest mFocusRequest;
    private boolean mRunning = false;
    private boolean mMicOn = false;
    /**
     * Snapshot taken by start() and written back by stop(); because a second start() is refused, a
     * running session never overwrites it.
     */
    private int mSavedAudioMode;
    private boolean mSavedSpeakerphoneOn;
    private boolean mSavedMicrophoneMute;

    private AppRTCAudioManager(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    /**
     * Returns false when already running or when audio focus is refused.
     */
    public boolean start(AudioManagerEvents events) {
        if (mRunning) {
            Log.e(TAG, "already running");
            return false;
        }
        mSavedAudioMode = mAudioManager.getMode();
        mSavedSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
        mSavedMicrophoneMute = mAudioManager.isMicrophoneMute();

        mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .build();
        // On refusal nothing has been changed yet and mRunning stays false, so a later stop()
        // returns without restoring anything.
        if (mAudioManager.requestAudioFocus(mFocusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.e(TAG, "audio focus request failed");
            return false;
        }
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mMicOn = false;
        mAudioManager.setMicrophoneMute(true);

        // Insertion order keeps the list as headset, Bluetooth, earpiece, speaker, and the speaker
        // is always present. Example: a plugged headset with SCO on selects WIRED_HEADSET with
        // speakerphone off; with neither, SPEAKER_PHONE is selected and speakerphone is on.
        // EARPIECE can be listed but is never selected.
        Set<AudioDevice> devices = new LinkedHashSet<>();
        if (mAudioManager.isWiredHeadsetOn()) {
            devices.add(AudioDevice.WIRED_HEADSET);
        }
        if (mAudioManager.isBluetoothScoOn()) {
            devices.add(AudioDevice.BLUETOOTH);
        }
        if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            devices.add(AudioDevice.EARPIECE);
        }
        devices.add(AudioDevice.SPEAKER_PHONE);
        AudioDevice selected = devices.contains(AudioDevice.WIRED_HEADSET) ? AudioDevice.WIRED_HEADSET
                : devices.contains(AudioDevice.BLUETOOTH) ? AudioDevice.BLUETOOTH : AudioDevice.SPEAKER_PHONE;
        mAudioManager.setSpeakerphoneOn(selected == AudioDevice.SPEAKER_PHONE);
        // Set before the callback, so a listener that calls stop() from inside it gets a real
        // restore instead of an early return.
        mRunning = true;
        events.onAudioDeviceChanged(selected, devices);
        return true;
    }

    public void stop() {
        if (!mRunning) {
            return;
        }
        mAudioManager.setSpeakerphoneOn(mSavedSpeakerphoneOn);
        mAudioManager.setMicrophoneMute(mSavedMicrophoneMute);
        mAudioManager.setMode(mSavedAudioMode);
        mAudioManager.abandonAudioFocusRequest(mFocusRequest);
        mRunning = false;
    }

    /**
     * Returns the new state: true when the mic is on.
     */
    public boolean toggleMic() {
        mMicOn = !mMicOn;
        // Mute is always the inverse of mMicOn, so the first toggle after start() unmutes and
        // returns true.
        mAudioManager.setMicrophoneMute(!mMicOn);
        return mMicOn;
    }

    public boolean getMicState() {
        return mMicOn;
    }
}
