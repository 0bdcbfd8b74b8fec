package com.lanrodex.sdk;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import com.lanrodex.sdk.jni.VxaRenderRoute;
import com.lanrodex.sdk.jni.androidsdk;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Checks every 2 s whether a phone call changed the audio mode, speakerphone or Bluetooth route,
 * and asks the Lanrodex SDK to recover once the call is over.
 */
public class CallsAudioInterruptionListener {
    private static final String TAG = "CallsAudioIListener";

    private AudioManager mAudioManager;

    private AudioStatus mAudioStatus = new AudioStatus();

    private ScheduledExecutorService mHandlePhoneCallAudioInterruptionExecutor = null;

    private BluetoothScoManager mBluetoothScoManager = null;

    // Saved Audio Mode:
    // MODE_NORMAL, MODE_RINGTONE, MODE_IN_CALL, or MODE_IN_COMMUNICATION.
    // Compared against the current state to detect a telephony interruption.
    public static class AudioStatus {
        public int mIntendedAudioMode = AudioManager.MODE_NORMAL;

        // Saved Speakerphone state
        public boolean mIntendedSpeakerphoneState = false;
    }

    public class CheckAudioAndApplyChangesRunnable implements Runnable {
        public void run() {
            // Recovery waits until the call has ended, because resetting the mode during a call
            // would fight the telephony stack.
            if (!isInPhoneCall() && areAudioSettingsChanged()) {
                // Reset the audio mode to normal and let the SDK recover
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                androidsdk.vxa_recover_from_audio_interruption();
             }
        }
    }

    /**
     * The intended state defaults to MODE_NORMAL with the speaker off until the setters are
     * called. A mismatch with the device triggers recovery.
     */
    CallsAudioInterruptionListener(AudioManager audioManager) {
        mAudioManager = audioManager;
    }

    void setBluetoothScoManager(BluetoothScoManager manager) {
        mBluetoothScoManager = manager;
    }

    // Register to do telephony interruption recovery
    public void registerAudioInterruptionListener(final Context context) {
        // Run on the main thread
        Handler handler = new Handler(context.getMainLooper());
        // Posting to the main looper serializes register and unregister, so the executor field is
        // only touched on one thread.
        handler.post(new Runnable() {
            public void run() {
                registerAudioInterruptionListenerInternal(context);
            }
        });
    }

    // Unregister from doing telephony interruption recovery
    public void unregisterAudioInterruptionListener(final Context context) {
        // Run on the main thread
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                unregisterAudioInterruptionListenerInternal();
            }
        });
    }

    private void registerAudioInterruptionListenerInternal(Context context) {
        // Fail if Android context is null
        if (context == null) {
            Log.e(TAG, "Context is not initialized (Context is null)");
            return;
        }

        // Fail if Android audio manager is null
        if (mAudioManager == null) {
            Log.e(TAG, "Audio manager is not initialized (Audio Manager is null)");
            return;
        }

        // Already registered
        if (mHandlePhoneCallAudioInterruptionExecutor != null) {
            return;
        }

        // Create a single threaded ScheduledExecutorService for handling call interruption recovery
        mHandlePhoneCallAudioInterruptionExecutor = Executors.newSingleThreadScheduledExecutor();

        try {
            // Run the check every 2 seconds.
            CheckAudioAndApplyChangesRunnable runnable = new CheckAudioAndApplyChangesRunnable();
            // The initial delay of 0 runs the first check at once. A fixed delay means runs never
            // overlap.
            mHandlePhoneCallAudioInterruptionExecutor.scheduleWithFixedDelay(runnable, 0, 2, TimeUnit.SECONDS);
        } catch (RejectedExecutionException e) {
            // Unable to schedule the recovery task, null the object and log the error.
            mHandlePhoneCallAudioInterruptionExecutor = null;
            Log.e(TAG, "Unable to schedule a task to handle audio interruption recovery.", e);

        }
    }

    private void unregisterAudioInterruptionListenerInternal() {
        // If we never registered for this event, skip this part
        if (mHandlePhoneCallAudioInterruptionExecutor == null) {
            return;
        }

        // Stop the audio recovery check
        mHandlePhoneCallAudioInterruptionExecutor.shutdownNow();
        mHandlePhoneCallAudioInterruptionExecutor = null;
    }

    private boolean isInPhoneCall() {
        int currentAudioMode = mAudioManager.getMode();

        switch (currentAudioMode) {
            case AudioManager.MODE_IN_CALL:
            // MODE_CALL_SCREENING needs API 30 or later; on older devices getMode never returns
            // it.
            case AudioManager.MODE_CALL_SCREENING:
            case AudioManager.MODE_RINGTONE:
                return true;
            default:
                return false;
        }
    }

    private boolean areAudioSettingsChanged() {
        VxaRenderRoute currentAudioRoute = androidsdk.vxa_get_current_render_route();
        int currentAudioMode = mAudioManager.getMode();
        boolean currentSpeakerphoneState = mAudioManager.isSpeakerphoneOn();
        boolean isBluetoothConnected = false;

        if (mBluetoothScoManager != null) {
            isBluetoothConnected = mBluetoothScoManager.isBluetoothSCOAudioConnected();
        }

        // Check if audio route or audio mode has been changed by the OS from the intended state
        if (((mAudioStatus.mIntendedAudioMode != currentAudioMode) ||
                (mAudioStatus.mIntendedSpeakerphoneState != currentSpeakerphoneState) ||
                (currentAudioRoute == VxaRenderRoute.BluetoothSCO && isBluetoothConnected == false))) {
            return true;
        }

        return false;
    }

    public void setIntendedAudioMode(int audioMode) {
        mAudioStatus.mIntendedAudioMode = audioMode;
    }

    public void setIntendedSpeakerphoneState(boolean speakerPhoneState) {
        mAudioStatus.mIntendedSpeakerphoneState = speakerPhoneState;
    }
}
