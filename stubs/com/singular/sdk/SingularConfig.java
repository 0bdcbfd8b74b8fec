/*
 * Holds what Singular.init reads; each with method stores its argument and returns this.
 */
package com.singular.sdk;

import android.content.Intent;

/** Stand-in for the Singular SDK (its service can't be had): the settings init is given. */
public class SingularConfig {
    public final String apiKey;
    public final String secret;
    public Intent linkIntent;
    public SingularLinkHandler linkHandler;
    public SingularDeviceAttributionHandler attributionHandler;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    public SingularConfig withSingularLink(Intent intent, SingularLinkHandler handler) {
        linkIntent = intent;
        linkHandler = handler;
        return this;
    }

    public SingularConfig withSingularDeviceAttribution(SingularDeviceAttributionHandler handler) {
        attributionHandler = handler;
        return this;
    }
}
