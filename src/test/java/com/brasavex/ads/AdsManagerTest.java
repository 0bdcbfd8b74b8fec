/*
 * Drives the ad bridge end to end under Robolectric with both vendors and checks the ordered
 * callbacks that the shadowed native side receives. ShadowAdsManager turns each callback into a
 * short string in Natives.calls, and ads() keeps only the ad events. In those strings the middle
 * number is the ad type: 0 rewarded, 1 interstitial and 2 banner, as the paired revenue events
 * show. setUp clears the static vendor, so each test, or a second setUp call within one, starts
 * uninitialised. tearDown resets the fake no-fill and consent switches.
 */
package com.brasavex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.adjust.sdk.Adjust;
import com.applovin.sdk.AppLovinSdk;
import com.brasavex.localstorage.ShadowLocalStorage;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.ump.ConsentInformation;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ironsource.mediationsdk.IronSource;
import com.unity3d.ads.metadata.MetaData;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Natives;
import org.cocos2dx.cpp.Wait;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAdsManager.class, ShadowLocalStorage.class})
public class AdsManagerTest {
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The field is private and static, so reflection is the only way to reach it here.
        Field vendor = AdsManager.class.getDeclaredField("adVendor");
        vendor.setAccessible(true);
        vendor.set(null, null);
        Natives.calls.clear();
    }

    @After
    public void tearDown() {
        MobileAds.noFillAdUnits.clear();
        ConsentInformation.inRegulatedRegion = false;
    }

    /** The ad callbacks, less the storage writes. */
    private static List<String> ads() {
        // Any record beginning with "set" is dropped, which includes the "setIDFA" entry that
        // startAdMob waits for.
        return Natives.calls.stream().filter(c -> !c.startsWith("set")).collect(Collectors.toList());
    }

    private void startAdMob(boolean preload) {
        AdsManager.initializeWithVendor(0, preload, "rw-backup", "int-backup");
        // Vendor 0 is the path that later yields AdView banners. The start counts as done only
        // once the advertising id has been recorded, so the test polls for that rather than
        // assuming it happened when initializeWithVendor returned. The two trailing strings are
        // the backup rewarded and interstitial units that the preload test plays.
        Wait.until(() -> Natives.calls.contains("setIDFA " + AdvertisingIdClient.getAdvertisingIdInfo(activity).getId()));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void vendorStartsWithConsentAndTheAdvertisingId() throws Exception {
        startAdMob(false);
        // Outside the EU, with no consent string, mediation partners get consent.
        assertTrue(IronSource.consent);
        assertEquals(true, MetaData.committed.get("gdpr.consent"));

        // This resets the vendor and the record, then starts vendor 1. Its SDK key is taken from
        // the last argument, and the rewarded backup is left empty.
        setUp();
        AdsManager.initializeWithVendor(1, false, "", "applovin-key-1");
        assertEquals("applovin-key-1", AppLovinSdk.getInstance(activity).configuration.sdkKey);
        Wait.until(() -> Natives.calls.stream().anyMatch(c -> c.startsWith("setIDFA ")));
    }

    @Test
    public void consentFlowAndPrivacyOptions() {
        ConsentInformation.inRegulatedRegion = true;
        AdsManager.initAdsManager();
        ShadowLooper.idleMainLooper();
        assertTrue(AdsManager.isPrivacyOptionsRequired());
        AdsManager.showPrivacyOptionsForm();
        ShadowLooper.idleMainLooper();
        assertEquals(2, ShadowLog.getLogsForTag("UserMessagingPlatform").size());

        ConsentInformation.inRegulatedRegion = false;
        AdsManager.initAdsManager();
        ShadowLooper.idleMainLooper();
        assertFalse(AdsManager.isPrivacyOptionsRequired());
        AdsManager.showPrivacyOptionsForm();
        ShadowLooper.idleMainLooper();
        assertEquals("2: Privacy options form is not required.", ShadowLog.getLogsForTag("AdsManager").get(0).msg);
    }

    @Test
    public void rewardedAdsLoadPlayRetryAndCancel() {
        startAdMob(false);
        Natives.calls.clear();
        // Played before it loaded: it plays once loaded, and the reward reaches native code.
        AdsManager.playRewardedAdByAdUnitID("rw-1", "shop", "p1");
        ShadowLooper.idleMainLooper();
        // Some reports go straight to native code, others through the GL thread, hence the order.
        assertEquals(Arrays.asList("loaded 0 shop rw-1", "loadRequested 0 shop rw-1", "bq revenue_ad 0.0015 rewarded",
                "shown 0 shop rw-1", "watchSuccess", "watchResult success shop rw-1"), ads());
        // The play used up the loaded ad, so the unit is unavailable until a fresh load. The
        // availability check takes the same unit and placement key as the load.
        assertFalse(AdsManager.isRewardedAdAvailable("rw-1", "p1"));
        AdsManager.loadRewardedAdByAdUnitID("rw-1", "shop", "p1");
        ShadowLooper.idleMainLooper();
        assertTrue(AdsManager.isRewardedAdAvailable("rw-1", "p1"));

        // No fill: reported, then retried twice, six minutes apart.
        Natives.calls.clear();
        MobileAds.noFillAdUnits.add("rw-2");
        AdsManager.loadRewardedAdByAdUnitID("rw-2", "wheel", "p1");
        // Worked count: the first attempt at 0 minutes and the retries at 6 and 12 minutes all
        // fall inside the 30 simulated minutes, so each failure string appears exactly three
        // times.
        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
        assertEquals(3, ads().stream().filter(c -> c.equals("loadFailed 0 wheel rw-2 3")).count());
        assertEquals(3, ads().stream().filter(c -> c.equals("rewardedFailedToLoad wheel")).count());

        // A play still waiting for its load is cancelled.
        Natives.calls.clear();
        AdsManager.playRewardedAdByAdUnitID("rw-3", "bonus", "p1");
        AdsManager.clearMultipleAdPendingRequest();
        ShadowLooper.idleMainLooper();
        // The cancellation is reported first. The load still completes and reports afterwards,
        // even though no play is waiting for it.
        assertEquals(Arrays.asList("cancelled bonus rw-3", "loaded 0 bonus rw-3", "loadRequested 0 bonus rw-3"), ads());
    }

    @Test
    public void backupAdsPlayFromThePreloadedBuffer() {
        // Preload mode fills the backup buffer at start from the "rw-backup" and "int-backup"
        // units that startAdMob passes.
        startAdMob(true);
        Natives.calls.clear();
        AdsManager.playBackUpRewardedAd("daily");
        AdsManager.playBackUpInterstitialAd("exit");
        ShadowLooper.idleMainLooper();
        List<String> calls = ads();
        // containsAll checks only that the callbacks of both backup plays are present, not the
        // order in which they interleave.
        assertTrue(calls.toString(), calls.containsAll(Arrays.asList("shown 0 daily rw-backup", "watchSuccess",
                "watchResult success daily rw-backup", "shown 1 exit int-backup", "interstitialSuccess exit")));

        // Two quick plays show one ad.
        Natives.calls.clear();
        AdsManager.playBackUpInterstitialAd("exit");
        AdsManager.playBackUpInterstitialAd("exit");
        ShadowLooper.idleMainLooper();
        assertEquals(1, ads().stream().filter(c -> c.equals("shown 1 exit int-backup")).count());

        // A preload that fails while a play waits tells native code that the play was pending.
        MobileAds.noFillAdUnits.add("int-empty");
        // A new preloaded interstitial on a no-fill unit is played directly. "pending" is how the
        // shadow renders a true canRetry flag, so this path reports the failed preload with that
        // flag set.
        new AdMobPreloadedInterstitial("int-empty").playAd("exit");
        ShadowLooper.idleMainLooper();
        assertTrue(ads().toString(), ads().contains("loadFailed 1 exit int-empty 3 pending"));
    }

    @Test
    public void interstitialAdsPlayToTheEnd() {
        startAdMob(false);
        Natives.calls.clear();
        AdsManager.loadInterstitialAdByAdUnitID("int-1", "level_end", "p2");
        ShadowLooper.idleMainLooper();
        assertTrue(AdsManager.isInterstitialAdAvailable("int-1", "p2"));
        AdsManager.playInterstitialAdByAdUnitID("int-1", "level_end", "p2");
        ShadowLooper.idleMainLooper();
        // Here loadRequested comes before loaded, the reverse of the play-before-load case. The
        // exact order is part of what is checked.
        assertEquals(Arrays.asList("loadRequested 1 level_end int-1", "loaded 1 level_end int-1",
                "bq revenue_ad 0.0015 interstitial", "shown 1 level_end int-1", "interstitialSuccess level_end"), ads());
    }

    @Test
    public void bannersShowHideClickAndPayRevenue() {
        startAdMob(false);
        Natives.calls.clear();
        // Adjust revenues build up across the run, so the current size marks where this test's
        // entry will land.
        int adjustRevenues = Adjust.adRevenues.size();
        AdsManager.loadBannerAdByAdUnitID("bn-1", "lobby", "p3");
        ShadowLooper.idleMainLooper();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner is the last child added to the content view.
        AdView banner = (AdView) content.getChildAt(content.getChildCount() - 1);
        AdsManager.hideBannerAdByAdUnitID("bn-1", "lobby", "p3");
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, banner.getVisibility());
        AdsManager.showBannerAdByAdUnitID("bn-1", "lobby", "p3");
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        AdsManager.destroyBannerAdByAdUnitID("bn-1", "lobby", "p3");
        ShadowLooper.idleMainLooper();
        // The revenue event comes first, ahead of the load callbacks. Hiding, showing and
        // destroying add no entries.
        assertEquals(Arrays.asList("bq revenue_ad 0.0015 banner", "loadRequested 2 lobby bn-1", "loaded 2 lobby bn-1",
                "display 2 lobby bn-1", "click 2 lobby bn-1"), ads());

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        Bundle paid = analytics.eventParams.get(analytics.eventNames.lastIndexOf("paid_ad_impression"));
        assertEquals("banner", paid.getString("network"));
        // Worked value: the fake paid event is worth 0.0015. Firebase receives it as 1,500 micros,
        // and native code receives it as "0.0015".
        assertEquals(1500L, paid.getLong("valuemicros"));
        assertEquals("admob_sdk", Adjust.adRevenues.get(adjustRevenues).source);
    }

    @Test
    public void bannerReloadsReplaceTheirViewAndKeepLateRevenue() throws Exception {
        startAdMob(false);
        ViewGroup content = activity.findViewById(android.R.id.content);
        int views = content.getChildCount();
        AdsManager.loadBannerAdByAdUnitID("bn-1", "lobby", "p3");
        ShadowLooper.idleMainLooper();
        AdsManager.destroyBannerAdByAdUnitID("bn-1", "lobby", "p3");
        AdsManager.loadBannerAdByAdUnitID("bn-1", "lobby", "p3");
        ShadowLooper.idleMainLooper();
        assertEquals(views + 1, content.getChildCount());

        // Reloaded while the old view's paid event is still on its way: the event is counted.
        AdMobBannerAd banner = new AdMobBannerAd("shop", "bn-2");
        banner.loadAd();
        ShadowLooper.idleMainLooper();
        Field paid = AdView.class.getDeclaredField("mPaidListener");
        paid.setAccessible(true);
        // The listener is read by reflection from the newest AdView before the second loadAd
        // replaces that view, so it can still be fired afterwards.
        OnPaidEventListener latePaid = (OnPaidEventListener) paid.get(content.getChildAt(content.getChildCount() - 1));
        banner.loadAd();
        Natives.calls.clear();
        latePaid.onPaidEvent(MobileAds.paidValue());
        assertEquals(Collections.singletonList("bq revenue_ad 0.0015 banner"), ads());
        // Worked count: one view for bn-1 and one for bn-2 gives views + 2. This shows that bn-2's
        // reload replaced its view rather than adding a second one.
        assertEquals(views + 2, content.getChildCount());
    }

    @Test
    public void appLovinRewardedAdPlaysAndRewards() {
        // Here no load comes before the play, so the play triggers the load. The first callback
        // must be loadRequested, and the remaining ones are checked only for presence.
        AdsManager.initializeWithVendor(1, false, "", "applovin-key-1");
        ShadowLooper.idleMainLooper();
        Natives.calls.clear();
        AdsManager.playRewardedAdByAdUnitID("max-rw", "shop", "p1");
        ShadowLooper.idleMainLooper();
        List<String> calls = ads();
        assertEquals("loadRequested 0 shop max-rw", calls.get(0));
        assertTrue(calls.toString(), calls.containsAll(Arrays.asList("shown 0 shop max-rw", "watchSuccess", "watchResult success shop max-rw")));
    }
}
