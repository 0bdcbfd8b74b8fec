/*
 * Exposes the native boolean method nativeEnableLanrodexLogSharing to Java callers.
 */
package org.cocos2dx.cpp;

public class Globals {
    public static native boolean nativeEnableLanrodexLogSharing();
}
