package com.singular.sdk;

/** Stand-in for the Singular SDK (its service can't be had). */
public interface SingularLinkHandler {
    void onResolved(SingularLinkParams params);
}
