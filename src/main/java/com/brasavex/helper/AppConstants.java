/*
 * Holds shared string constants: key names for the in-app purchase client and Singular tokens, and
 * the Adjust app and event token values.
 */
package com.brasavex.helper;

public final class AppConstants {
    public static final String IAP_CLIENT = "in_app_purchase_client";

    public static final String SINGULAR_TOKEN = "singular_token";
    public static final String SINGULAR_FIRST_DEVICE_EVENT_TOKEN = "first_device_event_token";

    public static final String ADJUST_TOKEN = "YOUR_ADJUST_APP_TOKEN";
    public static final String ADJUST_FIRST_DEVICE_EVENT_TOKEN = "YOUR_ADJUST_EVENT_TOKEN";

}
