/*
 * Resolves incoming Firebase Dynamic Links and stores their query parameters, and builds shortened
 * invite links for sharing. handleDeepLink asks Firebase to resolve the Intent asynchronously. On
 * success it copies the campaign code, the PY payload and the social promotion link into
 * LocalStorage, then publishes events so other code can read them. shortenDeepLink appends "PY="
 * plus the payload to the URL and requests a short link. In each branch it hands a link to
 * InviteInterface.shareDeepLinkByType, falling back to the long URL when shortening fails or
 * Firebase is unavailable. Both methods register listeners on AppActivity.getInstance(), so that
 * activity must exist when they run.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.brasavex.localstorage.LocalStorage;

import java.util.HashMap;

public class FirebaseDeepLinkHandler {

    private final static String TAG = "FirebaseDeepLinkHandler";

    // Lazily created singleton
    private static FirebaseDeepLinkHandler instance;
    private FirebaseDeepLinkHandler() {}

    /**
     * Checks instance before and after taking the class lock, so later callers skip
     * synchronization and concurrent first callers still create only one object.
     */
    public static FirebaseDeepLinkHandler getInstance()
    {
        if (instance == null)
        {
            synchronized (FirebaseDeepLinkHandler.class)
            {
                if (instance == null) {
                    instance = new FirebaseDeepLinkHandler();
                }
            }
        }

        return instance;
    }

    /**
     * Returns at once; the listeners run later, once Firebase has resolved the Intent. A null
     * result, a null link or an absent parameter simply skips the matching storage step.
     */
    public void handleDeepLink(Intent intent) {
        FirebaseDynamicLinks firebase = FirebaseDynamicLinks.getInstance();
        if (firebase != null) {
            Task<PendingDynamicLinkData> data = firebase.getDynamicLink(intent);
            if (data != null) {
                // Passing the activity ties the listener to its lifecycle, so it is removed when
                // that activity stops.
                data.addOnSuccessListener(AppActivity.getInstance(), new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        if (pendingDynamicLinkData != null) {
                            Uri deepLink = pendingDynamicLinkData.getLink();
                            if (deepLink != null) {
                                String campaignCode = deepLink.getQueryParameter("campaign_code");
                                // Each parameter is stored only when present and non-empty, so a
                                // link without it keeps whatever value was stored earlier.
                                if (campaignCode != null && !campaignCode.isEmpty()) {
                                    LocalStorage.setCampaignCode(campaignCode);
                                }
                                String branchData = deepLink.getQueryParameter("PY");
                                if (branchData != null && !branchData.isEmpty()) {
                                    // The data is saved before the event is published, so handlers
                                    // of eventBranchData can already read it from LocalStorage.
                                    LocalStorage.setBranchData(branchData);
                                    AppActivity.publishEvent("eventBranchData", "");
                                }
                                String socialPromotionReward = deepLink.getQueryParameter("social_promotion_reward");
                                if (socialPromotionReward != null && !socialPromotionReward.isEmpty()) {
                                    // The whole link URL is stored, not just the reward
                                    // parameter's value.
                                    LocalStorage.setSocialPromotionLink(deepLink.toString());
                                    // The stored source acts as flags: 1 for fb, 2 for insta, 3
                                    // for both. For example, stored 2 plus utm_source=fb gives 3,
                                    // and stored 0 plus insta gives 2. Any other utm_source leaves
                                    // the stored value unchanged.
                                    int socialPromotionUTMSource = LocalStorage.getSocialPromotionUTMSource();
                                    String utmSource = deepLink.getQueryParameter("utm_source");
                                    if("fb".equals(utmSource))
                                    {
                                        if(socialPromotionUTMSource == 2 || socialPromotionUTMSource == 3)
                                        {
                                            socialPromotionUTMSource = 3;
                                        }
                                        else
                                        {
                                            socialPromotionUTMSource = 1;
                                        }

                                    }
                                    else if("insta".equals(utmSource))
                                    {
                                        if(socialPromotionUTMSource == 1 || socialPromotionUTMSource == 3)
                                        {
                                            socialPromotionUTMSource = 3;
                                        }
                                        else
                                        {
                                            socialPromotionUTMSource = 2;
                                        }
                                    }
                                    // Written back even when unchanged, and the event is published
                                    // for every reward link.
                                    LocalStorage.setSocialPromotionUTMSource(socialPromotionUTMSource);
                                    AppActivity.publishEvent("eventSocialRewardLink", "");
                                }

                            }

                        }
                    }
                });
                // A failed resolution is only logged; nothing is stored and no event is sent.
                data.addOnFailureListener(AppActivity.getInstance(), new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "getDynamicLink:onFailure", e);
                    }
                });
            }
        }
    }

    public boolean shortenDeepLink(final String title, final String message, final String type, String deepLinkUrl, String payload, final HashMap<String, String> linkParams) {
        // Create a short dynamic link
        FirebaseDynamicLinks firebaseDynamicLinks = FirebaseDynamicLinks.getInstance();
        if(firebaseDynamicLinks == null) {
            Log.d(TAG, "FirebaseDynamicLinks is null");
            InviteInterface.shareDeepLinkByType(type, deepLinkUrl + "PY=" + payload, message, title);
            return false;
        }
        String domain = "links.example";
        // Debug builds, recognised by this exact package name, use a separate link domain.
        if(AppActivity.getInstance().getPackageName().contentEquals("com.brasavex.parchisi.star.debug"))
        {
            domain = "debug-links.example";
        }

        DynamicLink.Builder linkBuilder = firebaseDynamicLinks.createDynamicLink()
                .setLink(Uri.parse(deepLinkUrl + "PY=" + payload))
                .setDynamicLinkDomain(domain)
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder().build())
                .setSocialMetaTagParameters(new DynamicLink.SocialMetaTagParameters.Builder().setDescription(message).setTitle(title).build())
                .setIosParameters(
                        new DynamicLink.IosParameters.Builder(AppActivity.getInstance().getPackageName())
                                .setCustomScheme("skps")
                                .setAppStoreId("APP_STORE_ID")
                                .build());


        // Starts the asynchronous request; its result arrives in the completion listener below.
        Task<ShortDynamicLink> shortDynLinkTask = linkBuilder.buildShortDynamicLink();

        shortDynLinkTask.addOnCompleteListener(AppActivity.getInstance(), new OnCompleteListener<ShortDynamicLink>() {
            @Override
            public void onComplete(Task<ShortDynamicLink> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "FirebaseDynamicLinks short is success");
                    final ShortDynamicLink shortDynamicLink = task.getResult();
                    if (shortDynamicLink != null) {
                        String shortInviteLink = shortDynamicLink.getShortLink().toString();
                        // Only a short link is cached with linkParams; the long-link fallbacks are
                        // shared without caching.
                        InviteInterface.cacheLinkParams(shortInviteLink, linkParams);
                        InviteInterface.shareDeepLinkByType(type, shortInviteLink, message, title);
                    }
                    else {
                        // A successful task with no result falls back to the same long link as a
                        // failed one.
                        String inviteLink = deepLinkUrl + "PY=" + payload;
                        InviteInterface.shareDeepLinkByType(type, inviteLink, message, title);
                    }
                } else {
                    Log.d(TAG, "FirebaseDynamicLinks short is not success");
                    String inviteLink = deepLinkUrl + "PY=" + payload;
                    InviteInterface.shareDeepLinkByType(type, inviteLink, message, title);
                }
            }
        });


        return true;
    }
}
