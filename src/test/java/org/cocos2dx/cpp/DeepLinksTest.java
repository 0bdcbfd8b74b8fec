/*
 * Drives AppActivity with VIEW intents, both at launch and later through newIntent, and checks
 * which native calls each kind of link produces. ShadowAppActivity and ShadowLocalStorage record
 * those calls into Natives.calls. Flags on ShadowLocalStorage choose the path: adjustLinks turns
 * Adjust-style handling on, and singularLinks picks Singular or Firebase share links. setUp and
 * tearDown reset this static state so one test does not leak into the next. Each test idles the
 * main looper before asserting. An exact string match also shows that no call carried the
 * off-GL-thread mark.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.brasavex.localstorage.ShadowLocalStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAppActivity.class, ShadowLocalStorage.class})
public class DeepLinksTest {

    @Before
    public void setUp() {
        // Natives.calls is static and shared by every test class, so it must be emptied before
        // each test.
        Natives.calls.clear();
        // The passthrough test expects a UTM source of 2, which matches this value.
        ShadowLocalStorage.utmSource = 2;
    }

    @After
    public void tearDown() {
        // Puts back the two flags that adjustLinksAtLaunchAndLater and
        // shareLinksAreBuiltCachedAndShared change, so later tests start from the same settings.
        ShadowLocalStorage.adjustLinks = false;
        ShadowLocalStorage.singularLinks = true;
    }

    /** The native calls, less the remote config that every start sends. */
    private static List<String> calls() {
        // Matching is by substring, so any call that mentions eventFetchRemoteConfig is dropped
        // whatever its prefix, and the rest keep their order.
        return Natives.calls.stream().filter(c -> !c.contains("eventFetchRemoteConfig")).collect(Collectors.toList());
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    @Test
    public void firebaseLinksAtLaunchAndLater() {
        // On the Firebase path the real deep link travels URL-encoded inside the link query
        // parameter of the outer link.
        String deepLink = "https://game.example/invite?campaign_code=c1&PY=py1";
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class,
                view("https://links.example/?link=" + Uri.encode(deepLink))).setup();
        ShadowLooper.idleMainLooper();
        // Launch yields three calls in this order, and the generic publisher records the event
        // with empty data.
        assertEquals(Arrays.asList("setCampaignCode c1", "setBranchData py1", "event eventBranchData="), calls());

        Natives.calls.clear();
        String promo = "https://game.example/promo?social_promotion_reward=5&utm_source=fb";
        // newIntent on an activity that is already running must be handled the same way as the
        // launch intent.
        controller.newIntent(view("https://links.example/?link=" + Uri.encode(promo)));
        ShadowLooper.idleMainLooper();
        // For this link the expected UTM source is 3, not the 2 set in setUp. The promotion link
        // passed on is the inner link, not the outer one.
        assertEquals(Arrays.asList("setSocialPromotionLink " + promo, "setSocialPromotionUTMSource 3",
                "event eventSocialRewardLink="), calls());
    }

    @Test
    public void adjustLinksAtLaunchAndLater() {
        ShadowLocalStorage.adjustLinks = true;
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class,
                view("https://links.example/open?campaign_code=c-adj&PY=py-adj")).setup();
        ShadowLooper.idleMainLooper();
        // This is the same data as on the Firebase path, but the branch event goes through the
        // bool publisher.
        assertEquals(Arrays.asList("setCampaignCode c-adj", "setBranchData py-adj", "bool eventBranchData=true"), calls());

        Natives.calls.clear();
        controller.newIntent(view("https://links.example/open?social_promotion_reward=5&utm_source=fb"));
        ShadowLooper.idleMainLooper();
        // Here the whole opened link becomes the promotion link, and the reward event goes through
        // the string publisher.
        assertEquals(Arrays.asList("setSocialPromotionLink https://links.example/open?social_promotion_reward=5&utm_source=fb",
                "setSocialPromotionUTMSource 3", "string eventSocialRewardLink="), calls());
    }

    @Test
    public void singularLinkPassthroughAtLaunch() {
        // Singular carries its data as JSON in the _p parameter, and the reward value r2 is what
        // gets stored as the promotion link.
        String passthrough = "{\"PY\":\"py2\",\"social_promotion_reward\":\"r2\",\"utm_source\":\"insta\"}";
        Robolectric.buildActivity(AppActivity.class,
                view("https://game.sng.link/abc?_p=" + Uri.encode(passthrough))).setup();
        ShadowLooper.idleMainLooper();
        // The order differs from the other paths: the UTM source call comes last.
        assertEquals(Arrays.asList("setBranchData py2", "bool eventBranchData=true", "setSocialPromotionLink r2",
                "string eventSocialRewardLink=", "setSocialPromotionUTMSource 2"), calls());
    }

    @Test
    public void shareLinksAreBuiltCachedAndShared() {
        // The launch calls are cleared once the activity is up, so only share-link calls remain.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Natives.calls.clear();
        HashMap<String, String> params = new HashMap<>();
        params.put("room", "7");

        // Native code shares through InviteInterface: Firebase's links while Singular's are off.
        ShadowLocalStorage.singularLinks = false;
        // The base URL ends in "?", so PY is appended directly, and the room entry in params does
        // not show up in the expected link.
        InviteInterface.shortenDeepLink("Ludo night", "Join my table", "0", "https://game.example/invite?", "py3", params);
        ShadowLooper.idleMainLooper();
        // The share goes out as a chooser that wraps the actual share intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Ludo night", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Join my table", share.getStringExtra(Intent.EXTRA_SUBJECT));
        String firebaseLink = share.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("https://game.example/invite?PY=py3", Uri.parse(firebaseLink).getQueryParameter("link"));

        ShadowLocalStorage.singularLinks = true;
        InviteInterface.shortenDeepLink("Ludo night", "Join my table", "0", "https://game.example/invite", "py4", params);
        ShadowLooper.idleMainLooper();
        String singularLink = ((Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT);
        // With Singular links the PY value becomes the JSON passthrough {"PY":"py4"}, again
        // without the room entry.
        assertEquals("{\"PY\":\"py4\"}", Uri.parse(singularLink).getQueryParameter("_p"));
        // Each built link is recorded as the last invite link, in the order the links were built.
        assertEquals(Arrays.asList("setLastInviteLink " + firebaseLink, "setLastInviteLink " + singularLink), calls());
        // Only two choosers were started, one for each share.
        assertFalse(shadowOf(activity).getNextStartedActivity() != null);
    }
}
