package com.google.firebase.perf.network;

/**
 * Stand-in for Firebase Performance's URLConnection hook (not served): returns the connection as
 * it is.
 */
public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
