package com.google.android.play.core.integrity;

/** Stand-in for Play Integrity (not served). The stand-in never issues a token. */
public abstract class IntegrityTokenResponse {
    public abstract String token();
}
