package com.lanrodex.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;

import com.lanrodex.sdk.jni.VxaRenderRoute;
import com.lanrodex.sdk.jni.androidsdk;

import org.cocos2dx.cpp.Wait;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The native voice SDK builds the listener and registers it, as it does through JNI. */
@RunWith(RobolectricTestRunner.class)
public class CallsAudioInterruptionListenerTest {

    @Test
    public void audioIsRecoveredAfterACallChangesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Built and wired the way the native SDK does it through JNI: the AudioManager first, then
        // the Bluetooth SCO manager.
        CallsAudioInterruptionListener listener = new CallsAudioInterruptionListener(audio);
        listener.setBluetoothScoManager(new BluetoothScoManager(context));
        // The androidsdk fields are static, so they are reset before counting.
        androidsdk.recoveries = 0;
        androidsdk.currentRenderRoute = VxaRenderRoute.Speaker;

        // A call left the mode changed: once the call is over it is put back, and the SDK recovers.
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        listener.registerAudioInterruptionListener(context);
        ShadowLooper.idleMainLooper();
        // A mode left in communication is put back to normal and counted as one recovery.
        Wait.until(() -> androidsdk.recoveries == 1);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        // Audio routed to a Bluetooth headset that is no longer connected is recovered too.
        androidsdk.currentRenderRoute = VxaRenderRoute.BluetoothSCO;
        Wait.until(() -> androidsdk.recoveries == 2);

        // During a call nothing is touched.
        androidsdk.currentRenderRoute = VxaRenderRoute.Speaker;
        audio.setMode(AudioManager.MODE_IN_CALL);
        // A fixed wait, because the check is that nothing happens, so there is no condition for
        // Wait.until to wait on.
        Thread.sleep(2500);
        listener.unregisterAudioInterruptionListener(context);
        ShadowLooper.idleMainLooper();
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertEquals(2, androidsdk.recoveries);
    }
}
