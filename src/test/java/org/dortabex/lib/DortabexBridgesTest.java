/*
 * Tests the bridges in org.dortabex.lib through a running AppActivity: copy code, a date-then-time
 * picker, and a web overlay that serves a local bundle. Nested shadows record each native callback
 * into Natives.calls, and setUp builds the activity and clears what its start recorded. The picker
 * tests step through the dialogs one at a time using ShadowDialog.getLatestDialog. The overlay
 * tests reach into the view tree and the WebView's client to send requests, page events and key
 * presses as the system would.
 */
package org.dortabex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Natives;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DortabexBridgesTest.ShadowCopyCode.class, DortabexBridgesTest.ShadowPicker.class, DortabexBridgesTest.ShadowWebHost.class})
public class DortabexBridgesTest {

    @Implements(CopyCodeImpl.class)
    public static class ShadowCopyCode {
        @Implementation
        protected static void nativeOnGetCode(String code) {
            Natives.record("getCode " + code);
        }
    }

    @Implements(DateTimePicker.class)
    public static class ShadowPicker {
        @Implementation
        protected static void nativeOnDateTimePicked(String result) {
            Natives.record("picked " + result);
        }
    }

    @Implements(WebHostAndroid.class)
    public static class ShadowWebHost {
        @Implementation
        protected static void nativeOnMessage(String messageJson) {
            Natives.record("message " + messageJson);
        }

        @Implementation
        protected static void nativeOnEvent(int code, String detail) {
            Natives.record("event " + code + " " + detail);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Natives.calls.clear();
    }

    @Test
    public void copyCodeAndReadItBackOnGLThread() {
        // An empty code must not put anything on the clipboard.
        CopyCodeImpl.copyCode("");
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertNull(clipboard.getPrimaryClip());
        CopyCodeImpl.copyCode("ABC123");
        // Both calls run in the same looper turn, and getCode still sees the code that was just
        // copied.
        CopyCodeImpl.getCode();
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("getCode ABC123"), Natives.calls);
    }

    private void pickDate(int dayOffset, int hour, int minute, boolean confirmTime) {
        // The limit is tomorrow at noon, whatever the clock says.
        Calendar noon = Calendar.getInstance();
        noon.add(Calendar.DAY_OF_MONTH, 1);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        noon.set(Calendar.SECOND, 0);
        // Worked: the limit is passed as seconds from now, so at 10:00 today it is 26 h, which is
        // 93600 s.
        DateTimePicker.showDateTimePicker((int) ((noon.getTimeInMillis() - System.currentTimeMillis()) / 1000));
        ShadowLooper.idleMainLooper();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // An offset of zero keeps the date the dialog opens with.
        if (dayOffset > 0) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, dayOffset);
            date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        }
        // Confirming the date opens the time dialog, which then becomes the latest dialog.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        if (confirmTime) {
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            // Cancelling the time dialog still produces a report, with an empty result.
            time.cancel();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pickAFutureDateAndTime() {
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 2);
        // Worked: two days ahead at 9:05 records "picked Y-M-D 9:5", with a one-based month and no
        // zero padding.
        pickDate(2, 9, 5, true);
        // Midnight of the first allowed day is before the limit, at noon.
        pickDate(0, 0, 0, true);
        // This pick is cancelled, so its result is empty.
        pickDate(2, 10, 0, false);
        // Only the first three calls are checked.
        assertEquals(Arrays.asList("picked " + later.get(Calendar.YEAR) + "-" + (later.get(Calendar.MONTH) + 1) + "-"
                + later.get(Calendar.DAY_OF_MONTH) + " 9:5", "picked ", "picked "), Natives.calls.subList(0, 3));
    }

    private static WebResourceRequest get(String url, Map<String, String> headers) {
        // A minimal GET request for the main frame with the given headers, which is enough for
        // shouldInterceptRequest.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    private static String body(WebResourceResponse response) throws Exception {
        // Reads the stream to its end, so each response can be read only once.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void webOverlayServesTheBundleAndReportsToTheEngine() throws Exception {
        File bundle = folder.newFolder("bundle");
        Files.write(new File(bundle, "index.html").toPath(), "<html><head></head><body>Ludo</body></html>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(bundle, "clip.mp3").toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        // The script text given here is what gets served as /__host__/sdk.js.
        WebHostAndroid.create("webhost://ludo/index.html", "", bundle.getPath(), "", "", false,
                "window.sdk = 1;", 5, false, true);
        // This is sent before the page exists, so it waits in a queue until the page's bridge
        // posts.
        WebHostAndroid.sendToPage("{\"hello\":1}");
        WebHostAndroid.open();
        ShadowLooper.idleMainLooper();

        ViewGroup glParent = (ViewGroup) activity.getGLSurfaceView().getParent();
        // The overlay is added as the last child of the GL view's parent.
        ViewGroup hostLayout = (ViewGroup) glParent.getChildAt(glParent.getChildCount() - 1);
        WebView webView = find(hostLayout, WebView.class);
        assertEquals("https://ludo.webhost.androidplatform.net/index.html", shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();

        WebResourceResponse page = client.shouldInterceptRequest(webView, get("https://ludo.webhost.androidplatform.net/", new HashMap<>()));
        assertEquals(200, page.getStatusCode());
        // The root path serves index.html with the SDK script tag added to it.
        assertTrue(body(page).contains("<script src=\"/__host__/sdk.js\"></script>"));
        assertEquals("window.sdk = 1;", body(client.shouldInterceptRequest(webView, get("https://ludo.webhost.androidplatform.net/__host__/sdk.js", new HashMap<>()))));
        Map<String, String> range = new HashMap<>();
        range.put("Range", "bytes=2-4");
        WebResourceResponse media = client.shouldInterceptRequest(webView, get("https://ludo.webhost.androidplatform.net/clip.mp3", range));
        assertEquals(206, media.getStatusCode());
        // Worked: bytes 2 to 4 of "0123456789", inclusive, give "234" with status 206.
        assertEquals("234", body(media));
        // An encoded parent-directory path is refused with 404 instead of leaving the bundle
        // folder.
        assertEquals(404, client.shouldInterceptRequest(webView, get("https://ludo.webhost.androidplatform.net/%2E%2E/secret", new HashMap<>())).getStatusCode());

        // The page starts and loads, then its bridge speaks: the queued message goes out.
        client.onPageStarted(webView, "https://ludo.webhost.androidplatform.net/index.html", null);
        client.onPageFinished(webView, "https://ludo.webhost.androidplatform.net/index.html");
        // The page bridge is registered under the name __WebHostNative.
        WebHostAndroid.Bridge bridge = (WebHostAndroid.Bridge) shadowOf(webView).getJavascriptInterface("__WebHostNative");
        bridge.postMessage("{\"ready\":true}");
        ShadowLooper.idleMainLooper();
        // The queued message is delivered as script, with its quotes escaped.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("{\\\"hello\\\":1}"));

        // Back on the open overlay is reported to native code as event 8 back_key.
        hostLayout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The next session is made at once, and GL owns its screen: the old teardown does not undo that.
        WebHostAndroid.close();
        WebHostAndroid.create("webhost://ludo/index.html", "", bundle.getPath(), "", "", false, "", 5, false, false);
        WebHostAndroid.setGLOwnsScreen(true);
        WebHostAndroid.open();
        ShadowLooper.idleMainLooper();
        // The old layout is gone from the GL parent, even though the new session was opened.
        assertEquals(-1, glParent.indexOfChild(hostLayout));
        glParent.getChildAt(glParent.getChildCount() - 1).dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With GL owning the screen, back is not consumed and not reported, so only one back_key
        // event is expected.
        assertFalse(glParent.getChildAt(glParent.getChildCount() - 1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        WebHostAndroid.close();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("event 0 https://ludo.webhost.androidplatform.net/index.html",
                "message {\"ready\":true}", "event 8 back_key"), Natives.calls);
    }

    @Test
    public void webOverlayReportsALoadTimeout() {
        // The bundle folder is empty, so the document cannot load.
        WebHostAndroid.create("webhost://ludo/", "", folder.getRoot().getPath(), "", "", false, "", 1, false, false);
        WebHostAndroid.open();
        ShadowLooper.idleMainLooper();
        // Two seconds on the clock pass the load limit, so the timeout is reported as event 2.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        WebHostAndroid.close();
        ShadowLooper.idleMainLooper();
        // No event 0 is expected, because the page never starts in this test.
        assertEquals(Collections.singletonList("event 2 document did not load"), Natives.calls);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first in child order and returns the first match, or null if there is
        // none.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
