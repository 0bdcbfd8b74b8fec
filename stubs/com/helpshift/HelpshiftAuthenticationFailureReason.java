package com.helpshift;

/** Stand-in for the Helpshift SDK (its service can't be had). */
public enum HelpshiftAuthenticationFailureReason {
    AUTH_TOKEN_NOT_PROVIDED, INVALID_AUTH_TOKEN, UNKNOWN
}
