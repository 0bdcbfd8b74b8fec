/*
 * Turns Singular deep links into app state and creates shareable short links. handleDeepLink takes
 * the passthrough string of a resolved link and parses it as a flat JSON object of strings. It
 * hands the map to handleURLParams, which writes recognised keys to LocalStorage and publishes
 * events through runNative. shortenDeepLink goes the other way: it wraps a payload under PY, asks
 * Singular for a short referrer link and shares it through InviteInterface on the UI thread. The
 * only state is the lazily created singleton.
 */
package org.cocos2dx.cpp;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.singular.sdk.ShortLinkHandler;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularLinkParams;
import com.brasavex.localstorage.LocalStorage;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SingularDeepLinkHandler {
    private static SingularDeepLinkHandler instance;
    public static SingularDeepLinkHandler getInstance() {
        if(instance == null) {
            synchronized (SingularDeepLinkHandler.class) {
                if (instance == null) {
                    instance = new SingularDeepLinkHandler();
                }
            }
        }
        return instance;
    }
    private SingularDeepLinkHandler() {  }

    /**
     * Each recognised key is handled on its own and only when present and non-empty; unknown keys
     * are ignored and a null map does nothing.
     */
    private void handleURLParams(Map<String, String> params) {
        if (params != null) {

            String campaignCode = params.get("campaign_code");
            if (campaignCode != null && !campaignCode.isEmpty()) {
                AppActivity.runNative(() -> {
                    LocalStorage.setCampaignCode(campaignCode);
                });
            }

            String pyLink = params.get("PY");
            if (pyLink != null && !pyLink.isEmpty()) {
                // The PY value is stored before eventBranchData fires, so listeners can read it
                // from LocalStorage.
                AppActivity.runNative(() -> {
                    LocalStorage.setBranchData(pyLink);
                    AppActivity.getInstance().publishBoolEventGL("eventBranchData", true);
                });
            }

            String deeplinkUrl = params.get("social_promotion_reward");

            if (deeplinkUrl != null && !deeplinkUrl.isEmpty()) {
                AppActivity.runNative(() -> {
                    LocalStorage.setSocialPromotionLink(deeplinkUrl);
                    // The event payload is empty; listeners read the link that was just stored.
                    AppActivity.getInstance().publishStringEventGL("eventSocialRewardLink", "");
                });
            }

            String currUTMSource = params.get("utm_source");
            if (currUTMSource != null && !currUTMSource.isEmpty()) {
                AppActivity.runNative(new Runnable() {
                    @Override
                    public void run() {
                        // The stored value records which sources have been seen: fb sets 1, insta
                        // sets 2, and the other source after either sets 3. For example, stored 2
                        // then fb gives 3, stored 0 then insta gives 2, and stored 3 stays 3; any
                        // other source writes the stored value back unchanged.
                        int newUTMState = LocalStorage.getSocialPromotionUTMSource();
                        if (currUTMSource.equals("fb")) {
                            if (newUTMState == 2 || newUTMState == 3) {
                                newUTMState = 3;
                            } else {
                                newUTMState = 1;
                            }
                        } else if (currUTMSource.equals("insta")) {
                            if (newUTMState == 1 || newUTMState == 3) {
                                newUTMState = 3;
                            } else {
                                newUTMState = 2;
                            }
                        }

                        LocalStorage.setSocialPromotionUTMSource(newUTMState);
                    }
                });
            }
        }
    }

    /**
     * TypeToken keeps the generic Map<String, String> type at runtime, which Gson needs to build
     * the map with string values.
     */
    public Map<String, String> convertJsonStrToMap(String json) {
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, String>>(){}.getType();
        return gson.fromJson(json, type);
    }

    public void handleDeepLink(SingularLinkParams deeplinkParams) {
        if (deeplinkParams != null) {
            // Only the passthrough part of the resolved link is used; links without one are
            // ignored.
            String passthrough = deeplinkParams.getPassthrough();
            if (passthrough != null) {
                Log.d("Singular: ", "Singular deeplink passthrough: " + passthrough);
                Map<String, String> params = convertJsonStrToMap(passthrough);
                handleURLParams(params);
            }
        }
    }

    /**
     * Once the flag allows it, true is returned as soon as the request is issued, before the short
     * link exists; sharing happens later in a callback.
     */
    public boolean shortenDeepLink(String title, String subject, String shareType, String deepLinkUrl, String payload, HashMap<String, String> cacheParams) {
        // NOTE: If feature flag is disabled then return false
        // to indicate request wasn't handled
        if (!LocalStorage.getIsSingularDeeplinkEnabled())
            return false;

        JSONObject data = new JSONObject();
        try {
            // The payload travels under the same PY key that handleURLParams reads when the link
            // is opened.
            data.put("PY", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String campaign = "";
        String channel = "";

        Singular.createReferrerShortLink(deepLinkUrl, campaign, channel, data, new ShortLinkHandler() {
            @Override
            public void onSuccess(String shortUrl) {
                Log.d("Singular: ", "Singular shortUrl created: " + shortUrl);
                // SDK callbacks are moved to the UI thread, and the short URL is cached with
                // cacheParams before it is shared.
                AppActivity.getInstance().runOnUiThread(() -> {
                    InviteInterface.cacheLinkParams(shortUrl, cacheParams);
                    InviteInterface.shareDeepLinkByType(shareType, shortUrl, subject, title);
                });
            }

            @Override
            public void onError(String error) {
                // Only share type 0 gets a fallback: the long link with the payload appended, e.g.
                // base?x=1 with payload abc becomes base?x=1&PY=abc. Other share types share
                // nothing when shortening fails.
                if (shareType.equals("0")) {
                    AppActivity.getInstance().runOnUiThread(() -> {
                        // NOTE: using deep link here as fallback
                        String fallbackDeeplink = deepLinkUrl + "&PY=" + payload;
                        InviteInterface.shareDeepLinkByType(shareType, fallbackDeeplink, subject, title);
                    });
                }
            }
        });
        return true;
    }
}
