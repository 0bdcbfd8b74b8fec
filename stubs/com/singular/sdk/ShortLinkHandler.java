package com.singular.sdk;

/** Stand-in for the Singular SDK (its service can't be had). */
public interface ShortLinkHandler {
    void onSuccess(String shortUrl);

    void onError(String error);
}
