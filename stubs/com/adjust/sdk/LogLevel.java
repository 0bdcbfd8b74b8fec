package com.adjust.sdk;

/** Stand-in for the Adjust SDK (its service can't be had). */
public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT, SUPPRESS
}
