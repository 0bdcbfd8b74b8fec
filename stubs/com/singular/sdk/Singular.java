package com.singular.sdk;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Singular SDK (its service can't be had). It keeps what it is sent. A launch
 * link's passthrough (its "_p" parameter) is resolved at init, attribution comes from whoever
 * calls the config's handler, and a referrer link carries its passthrough as "_p".
 */
public class Singular {
    public static SingularConfig config;
    public static String fcmDeviceToken;
    public static final List<String> events = new ArrayList<>();
    public static final List<SingularAdData> adRevenues = new ArrayList<>();

    public static void init(Context context, SingularConfig singularConfig) {
        config = singularConfig;
        Uri link = config.linkIntent == null ? null : config.linkIntent.getData();
        String passthrough = link == null || link.isOpaque() ? null : link.getQueryParameter("_p");
        if (passthrough != null && config.linkHandler != null) {
            config.linkHandler.onResolved(new SingularLinkParams(passthrough));
        }
    }

    public static void setFCMDeviceToken(String token) {
        fcmDeviceToken = token;
    }

    public static synchronized void eventJSON(String name, JSONObject args) {
        events.add(name + " " + args);
    }

    public static synchronized void revenue(String currency, double amount, Map<String, Object> attributes) {
        events.add("revenue " + currency + " " + amount + " " + new JSONObject(attributes));
    }

    public static synchronized void adRevenue(SingularAdData data) {
        adRevenues.add(data);
    }

    /**
     * The link comes back unshortened, with the passthrough as "_p"; Singular returns a short link
     * made by its service.
     */
    public static void createReferrerShortLink(String baseLink, String referrerName, String referrerId,
                                               JSONObject passthroughParams, ShortLinkHandler handler) {
        if (baseLink == null || baseLink.isEmpty()) {
            handler.onError("no base link");
            return;
        }
        handler.onSuccess(Uri.parse(baseLink).buildUpon()
                .appendQueryParameter("_p", passthroughParams.toString()).build().toString());
    }
}
