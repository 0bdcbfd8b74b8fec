package com.brasavex.helpshift;

import java.util.Map;

/**
 * Calls into native code for the Helpshift listeners.
 */
public class HelpshiftCocosBridge {
    /**
     * Each method is implemented in native code, so its signature must match the native side.
     */
    public static native void onEventOccurred(String event, Map<String, Object> extras);

    public static native void onUserAuthenticationFailure(String reason);

    public static native Map<String, Object> getAPIConfigFromCocos();
}
