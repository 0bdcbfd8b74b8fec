package com.lanrodex.sdk.jni;

/** Plain stand-in for the native voice SDK's JNI proxy (native code, not part of this project). */
public enum VxaRenderRoute {
    Speaker, Earpiece, WiredHeadset, BluetoothSCO
}
