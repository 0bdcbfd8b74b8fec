package com.lanrodex.sdk.jni;

import android.util.Log;

/**
 * Plain stand-in for the native voice SDK's JNI proxy (native code, not part of this project):
 * the render route is what a test sets, and recoveries are counted.
 */
public class androidsdk {
    public static volatile VxaRenderRoute currentRenderRoute = VxaRenderRoute.Speaker;
    public static volatile int recoveries;

    public static VxaRenderRoute vxa_get_current_render_route() {
        return currentRenderRoute;
    }

    public static void vxa_recover_from_audio_interruption() {
        recoveries++;
        Log.i("androidsdk", "recovering from audio interruption");
    }
}
