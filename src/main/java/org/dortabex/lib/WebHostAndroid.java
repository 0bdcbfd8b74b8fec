/*
 * Hosts a full-screen WebView page over the engine's GL surface and relays messages and lifecycle
 * events between that page and native code. Static entry points swap one current instance under a
 * class lock and post their work to the main looper. There, uiOpen adds a HostLayout beside the GL
 * view, makes the GL surface translucent and on top, and hooks back handling and activity
 * lifecycle; uiTeardown undoes each of these steps. Inside HostLayout, a WebViewClient pins
 * navigation to one scheme and host and, for the synthetic origin, hands requests to BundleServer,
 * which answers from a bundle folder, resource folders or assets, with byte-range support.
 * Messages for the page wait in two queues: in the instance until the layout exists, then in the
 * layout until the page's bridge first posts. The static state shared across threads is the
 * current instance, the GL-ownership flag and the last insets JSON.
 */
package org.dortabex.lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.norvanex.lib.NorvanexActivity;
import org.norvanex.lib.NorvanexGLSurfaceView;

/**
 * Native web-layer host. One instance per app; JNI calls {@link #create} / {@link #open} /
 * {@link #sendToPage} / {@link #close} as static methods, and the page and lifecycle reach the
 * engine through {@link #nativeOnMessage} and {@link #nativeOnEvent}. Every entry point marshals
 * itself onto the UI thread.
 *
 * <p>While open, ONE View is added over the GLSurfaceView. The GL surface is switched to a
 * translucent format on top for the session; closing restores it.
 */
public final class WebHostAndroid {

    private static final String TAG = "WebHost";
    /** HTTPS host whose paths are served by the local bundle handler — the browser origin. */
    private static final String SYNTHETIC_DOMAIN = "webhost.androidplatform.net";
    /**
     * Path of the private route that serves the configured SDK script; maybeInjectSdkTag also
     * searches HTML for it before inserting SDK_TAG.
     */
    private static final String SDK_PATH = "/__host__/sdk.js";
    /**
     * Prefix of the private media route. The rest of the path is looked up under the resource
     * roots and, when enabled, under assets, and only resourceMimeFor's extensions are accepted.
     */
    private static final String RES_PREFIX = "/__host__/res/";
    private static final String SDK_TAG = "<script src=\"" + SDK_PATH + "\"></script>";
    /**
     * Number of render-process deaths rebuilt in place before EV_PROCESS_DIED is raised. The count
     * resets on each finished page load, so with 2 a third death with no onPageFinished in between
     * reports the failure.
     */
    private static final int MAX_PROCESS_RECOVERIES = 2;
    /**
     * Value reported before any window insets arrive and again after teardown.
     */
    private static final String ZERO_INSETS = "{\"top\":0,\"bottom\":0,\"left\":0,\"right\":0}";

    // Event codes for nativeOnEvent.
    private static final int EV_PAGE_LOADED = 0;
    /**
     * EV_LOAD_FAILED carries a "load error N for url" or "HTTP N for url" detail, and
     * EV_LOAD_TIMEOUT fires when onPageFinished has not been seen within loadTimeoutSec.
     */
    private static final int EV_LOAD_FAILED = 1;
    private static final int EV_LOAD_TIMEOUT = 2;
    private static final int EV_PROCESS_DIED = 3;
    /**
     * Raised by the native close button or the error screen's Close button, and the detail says
     * which. The host tears nothing down on this event.
     */
    private static final int EV_CLOSE_REQUESTED = 4;
    /**
     * Detail is the new insets JSON; it is raised only when that JSON differs from the last one
     * this layout sent.
     */
    private static final int EV_SAFE_AREA_CHANGED = 5;
    /**
     * Pause and resume are raised from the activity lifecycle callbacks, and only for the activity
     * that was current at open.
     */
    private static final int EV_APP_PAUSED = 6;
    private static final int EV_APP_RESUMED = 7;
    /** The Android system back gesture / key. */
    private static final int EV_BACK_PRESSED = 8;

    // ---------- JNI → engine callbacks ----------

    /** A message posted by the page. */
    private static native void nativeOnMessage(String messageJson);

    /** Lifecycle event; detail carries the diagnosis for failure codes. */
    private static native void nativeOnEvent(int code, String detail);

    // ---------- global entry points called from C++ ----------

    private static WebHostAndroid sInstance;
    /**
     * Whether the engine's GL content owns the screen (from {@link #setGLOwnsScreen}). When true the
     * overlay returns {@code false} from its touch dispatch so input reaches the engine's surface.
     */
    private static volatile boolean sGlOwnsScreen = false;

    /** Current safe-area insets as a JSON object, returned synchronously by {@link #safeAreaInsetsJson}. */
    private static volatile String sInsetsJson = ZERO_INSETS;

    /**
     * Builds the config on the calling thread, then swaps the instance under the class lock. A
     * replaced host is torn down on the UI thread, while the new host waits for open(). Null
     * strings become empty, and a timeout of zero or less falls back to 20 seconds.
     */
    public static void create(String startUrl, String gameId, String bundleRoot,
                              String bundleAssetRoot, String resourceRootsNewlineSeparated,
                              boolean resourceAssets, String sdkJs, double loadTimeoutSec,
                              boolean devInspectable, boolean showNativeClose) {
        Config config = new Config();
        config.startUrl = nz(startUrl);
        config.gameId = nz(gameId);
        config.bundleRoot = nz(bundleRoot);
        // Example: "assets/www/" becomes "www", which BundleServer then prefixes to each relative
        // path, as in "www/index.html".
        config.bundleAssetRoot = stripAssetsPrefix(nz(bundleAssetRoot));
        config.resourceRoots = splitRoots(nz(resourceRootsNewlineSeparated));
        config.resourceAssets = resourceAssets;
        config.sdkJs = nz(sdkJs);
        config.loadTimeoutSec = loadTimeoutSec > 0 ? loadTimeoutSec : 20.0;
        config.devInspectable = devInspectable;
        config.showNativeClose = showNativeClose;
        // Local serving turns on when any local source is configured; resolveOrigin turns it off
        // again for a start URL that does not use the webhost scheme.
        config.serveLocal = !config.bundleRoot.isEmpty() || !config.bundleAssetRoot.isEmpty()
                || config.resourceRoots.length > 0 || config.resourceAssets;
        // Must come after the serveLocal assignment, because an external start URL clears that
        // flag here.
        resolveOrigin(config);

        WebHostAndroid host = new WebHostAndroid(config);
        WebHostAndroid previous;
        // The lock makes the swap atomic against close() and instance() on other threads. The old
        // host's teardown is posted only after the lock is released.
        synchronized (WebHostAndroid.class) {
            previous = sInstance;
            sInstance = host;
        }
        if (previous != null) {
            Log.w(TAG, "create() replaced a host that was never closed");
            // Reset here, not in the posted teardown, so that a setGLOwnsScreen() made after this
            // call stands while the next session starts clean.
            sGlOwnsScreen = false;
            // Posted to the old host's own handler. uiTeardown returns at once if it has already
            // run, so a teardown already queued by close() makes this one a no-op.
            previous.mUi.post(previous::uiTeardown);
        }
    }

    /** Show the session over the GL surface. A no-op when already open or closed. */
    public static void open() {
        // A call before create() or after close() finds no instance and does nothing.
        WebHostAndroid host = instance();
        if (host == null) return;
        host.mUi.post(host::uiOpen);
    }

    /** Shows the WebView in place of the spinner. */
    public static void revealContent() {
        WebHostAndroid host = instance();
        if (host == null) return;
        // If uiOpen has not yet built the layout, the reveal is dropped and not remembered, so it
        // only works once open has run on the UI thread.
        host.mUi.post(() -> {
            HostLayout layout = host.mLayout;
            if (layout != null) layout.revealContent();
        });
    }

    /** Message for the page. Delivered verbatim to window.__webhostReceive on the page. */
    public static void sendToPage(String messageJson) {
        WebHostAndroid host = instance();
        if (host == null) return;
        // This check runs on the UI thread, which is the only thread that writes mTorndown and
        // mLayout, so it sees their current values.
        host.mUi.post(() -> {
            if (host.mTorndown) return;
            HostLayout layout = host.mLayout;
            if (layout == null) {
                // Messages sent between create() and uiOpen wait here; uiOpen hands them to the
                // layout in order, right after startLoad.
                host.mPreLayoutQueue.add(messageJson);
                return;
            }
            layout.sendToPage(messageJson);
        });
    }

    /**
     * Set whether the engine's GL content owns the screen. When false, the session is the visible
     * screen and the system back gesture is reported as EV_BACK_PRESSED. Safe to call before create().
     */
    public static void setGLOwnsScreen(boolean owns) {
        // Volatile write that the UI thread reads during touch and back dispatch. close() and a
        // replacing create() reset it to false.
        sGlOwnsScreen = owns;
    }

    /** Return the current safe-area insets. JSON: {"top":N,"bottom":N,"left":N,"right":N} (dp). */
    public static String safeAreaInsetsJson() {
        // Readable from any thread. publishInsets writes it on the UI thread and uiTeardown resets
        // it.
        return sInsetsJson;
    }

    /** Close the session permanently. Safe to call before create() or more than once. */
    public static void close() {
        WebHostAndroid previous;
        synchronized (WebHostAndroid.class) {
            previous = sInstance;
            sInstance = null;
        }
        // A second call finds null here and returns; static calls made after this point also find
        // no instance.
        if (previous == null) return;
        // Reset synchronously, so the next session starts with the page owning input and back
        // handling.
        sGlOwnsScreen = false;
        previous.mUi.post(previous::uiTeardown);
    }

    // ---------- config ----------

    private static final class Config {
        /**
         * create() and resolveOrigin fill these fields before the host exists; after that, the UI
         * thread and the request thread only read them.
         */
        String startUrl = "", loadUrl = "";
        /**
         * pinnedScheme and pinnedHost define the only origin that shouldOverrideUrlLoading lets
         * the WebView navigate to. An empty host accepts any host under that scheme.
         */
        String pinnedScheme = "https", pinnedHost = "";
        String gameId = "", bundleRoot = "", bundleAssetRoot = "";
        String[] resourceRoots = new String[0];
        boolean resourceAssets = false;
        String sdkJs = "";
        double loadTimeoutSec = 20.0;
        boolean devInspectable = false;
        boolean showNativeClose = true;
        boolean serveLocal = false;
    }

    private static String nz(String s) { return s == null ? "" : s; }

    /**
     * Maps a webhost: start URL to an https origin on a per-game subdomain that BundleServer
     * serves, or pins an external URL to its own scheme and host. Without an authority the gameId
     * is used, and "game" is used when that is empty too.
     */
    private static void resolveOrigin(Config config) {
        Uri start = Uri.parse(config.startUrl);
        String scheme = start.getScheme() == null ? "" : start.getScheme().toLowerCase(Locale.US);
        if ("webhost".equals(scheme)) {
            String game = start.getAuthority() != null ? start.getAuthority() : config.gameId;
            if (game == null || game.isEmpty()) game = "game";
            String host = game + "." + SYNTHETIC_DOMAIN;
            String path = start.getEncodedPath() == null ? "/" : start.getEncodedPath();
            if (path.isEmpty()) path = "/";
            String query = start.getEncodedQuery() != null ? path + "?" + start.getEncodedQuery() : path; // the fragment is dropped
            config.pinnedScheme = "https";
            config.pinnedHost = host;
            config.loadUrl = "https://" + host + query;
            Log.i(TAG, "synthetic origin: " + config.startUrl + " -> " + config.loadUrl);
        } else {
            // External URL: loaded as-is, nothing is served locally.
            config.pinnedScheme = scheme.isEmpty() ? "https" : scheme;
            // A URL without a host leaves pinnedHost empty, which lets navigation reach any host
            // under the pinned scheme.
            config.pinnedHost = start.getHost() != null ? start.getHost() : "";
            config.loadUrl = config.startUrl;
            config.serveLocal = false;
        }
    }

    /**
     * Empty lines are dropped, so "a\n\nb\n" gives ["a","b"] and an empty string gives no roots.
     */
    private static String[] splitRoots(String newlineSeparated) {
        if (newlineSeparated.isEmpty()) return new String[0];
        String[] raw = newlineSeparated.split("\n");
        List<String> roots = new ArrayList<>(raw.length);
        for (String root : raw) if (!root.isEmpty()) roots.add(root);
        return roots.toArray(new String[0]);
    }

    /**
     * Removes only one leading "assets/" but every trailing slash, so "assets/" alone becomes "",
     * which means no asset root.
     */
    private static String stripAssetsPrefix(String assetRoot) {
        String stripped = assetRoot;
        if (stripped.startsWith("assets/")) stripped = stripped.substring("assets/".length());
        while (stripped.endsWith("/")) stripped = stripped.substring(0, stripped.length() - 1);
        return stripped;
    }

    // ---------- instance ----------

    private final Config mConfig;
    /**
     * Main-looper handler. Every UI-thread step of this host is posted through it, so the steps
     * run in the order they were called.
     */
    private final Handler mUi = new Handler(Looper.getMainLooper());

    /**
     * Set by a successful uiOpen and cleared by uiTeardown. The back and touch paths test it to
     * decide whether a session is showing.
     */
    private HostLayout mLayout;
    /**
     * Records whether the GL view was switched, so teardown restores the GL view only once, and
     * only if open switched it.
     */
    private boolean mOverlayApplied;
    /** The window callback the back interceptor wraps; restored on teardown. */
    private Window.Callback mPreviousWindowCallback;
    /**
     * Held as Object and cast back only inside the API 33 check in unregisterBackCallback.
     */
    private Object mBackInvokedCallback; // OnBackInvokedCallback on API 33+
    private Application.ActivityLifecycleCallbacks mLifecycle;
    /**
     * Set once by uiTeardown. After that, uiOpen, fireEvent, fireMessage and posted sends do
     * nothing.
     */
    private boolean mTorndown;
    /** Messages can arrive before uiOpen() has built the WebView; they wait here, in order. */
    private final List<String> mPreLayoutQueue = new ArrayList<>();

    private WebHostAndroid(Config config) {
        mConfig = config;
    }

    /** The current instance, or null when none was created or it was closed. */
    private static WebHostAndroid instance() {
        synchronized (WebHostAndroid.class) {
            return sInstance;
        }
    }

    private static Activity activity() {
        Context context = NorvanexActivity.getContext();
        // Null unless the engine context is an NorvanexActivity; callers then skip all window work.
        return context instanceof NorvanexActivity ? (Activity) context : null;
    }

    /**
     * Every caller in this class runs on the UI thread. After teardown events are dropped, so
     * native code hears nothing more from a closed host, and a null detail is sent as an empty
     * string.
     */
    private void fireEvent(int code, String detail) {
        if (mTorndown) return;
        nativeOnEvent(code, detail == null ? "" : detail);
    }

    private void fireMessage(String messageJson) {
        if (mTorndown) return;
        nativeOnMessage(messageJson);
    }

    // ---------- UI-thread lifecycle ----------

    private void uiOpen() {
        if (mLayout != null || mTorndown) return; // already open — idempotent
        Activity activity = activity();
        if (activity == null) {
            Log.w(TAG, "no NorvanexActivity; cannot present");
            return;
        }
        NorvanexGLSurfaceView glView = ((NorvanexActivity) activity).getGLSurfaceView();
        if (glView == null || !(glView.getParent() instanceof ViewGroup)) {
            Log.w(TAG, "no GL surface view parent; cannot present");
            return;
        }
        // Added last to the GL view's parent with match-parent FrameLayout params, so it is drawn
        // after the GL view and covers it.
        mLayout = new HostLayout(activity, this);
        ((ViewGroup) glView.getParent()).addView(mLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Layer the session's pixels over norvanex's frame.
        applyOverlayComposition(glView, true);

        // Back is hooked on two paths: the window callback sees key events, and on API 33+ the
        // dispatcher callback sees the system back gesture.
        installBackInterceptor(activity);
        registerBackCallback(activity);
        observeLifecycle(activity);

        // The load starts before the queue is flushed. The flushed messages then wait in the
        // layout's own queue until the new page's bridge speaks.
        mLayout.startLoad();
        for (String messageJson : mPreLayoutQueue) mLayout.sendToPage(messageJson);
        mPreLayoutQueue.clear();
    }

    /**
     * Works after a failed or skipped open as well, because each step checks the state it undoes.
     */
    private void uiTeardown() {
        if (mTorndown) return;
        // Set first, so any event fired by the steps below is dropped by fireEvent.
        mTorndown = true;

        Activity activity = activity();
        // Unregistered through the activity's application, the object the callbacks were
        // registered with in observeLifecycle.
        if (mLifecycle != null && activity != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(mLifecycle);
            mLifecycle = null;
        }

        removeBackInterceptor(activity);
        unregisterBackCallback(activity);

        // Drop the translucent GL composition the session imposed.
        if (activity != null) {
            NorvanexGLSurfaceView glView = ((NorvanexActivity) activity).getGLSurfaceView();
            if (glView != null) applyOverlayComposition(glView, false);
        }

        // The layout destroys its WebView before it leaves the view tree.
        if (mLayout != null) {
            mLayout.teardown();
            ViewGroup parent = (ViewGroup) mLayout.getParent();
            if (parent != null) parent.removeView(mLayout);
            mLayout = null;
        }
        mPreLayoutQueue.clear();

        sInsetsJson = ZERO_INSETS; // don't leave stale insets behind
    }

    /**
     * Filters application-wide callbacks to the activity present at open. On pause the event is
     * reported before the WebView is paused; on resume the WebView resumes before the event is
     * reported. The engine therefore hears pause first and resume last.
     */
    private void observeLifecycle(final Activity target) {
        mLifecycle = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity != target) return;
                fireEvent(EV_APP_PAUSED, "");
                if (mLayout != null) mLayout.pageOnPause();
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (activity != target) return;
                if (mLayout != null) mLayout.pageOnResume();
                fireEvent(EV_APP_RESUMED, "");
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}
        };
        target.getApplication().registerActivityLifecycleCallbacks(mLifecycle);
    }

    // ---------- overlay composition over the GL surface ----------

    private void applyOverlayComposition(NorvanexGLSurfaceView glView, boolean enabled) {
        // Idempotent for each state: a second enable, or a disable with no earlier enable, does
        // nothing.
        if (mOverlayApplied == enabled) return;
        mOverlayApplied = enabled;
        // A translucent surface on top lets the overlay composite with the GL frame.
        glView.setZOrderOnTop(enabled);
        glView.getHolder().setFormat(enabled
                ? android.graphics.PixelFormat.TRANSLUCENT : android.graphics.PixelFormat.OPAQUE);
    }

    // ---------- system back gesture ----------

    private void installBackInterceptor(Activity activity) {
        // Wraps whatever callback the window currently has. If an interceptor is already there it
        // is left alone, so wrappers never nest.
        Window window = activity.getWindow();
        Window.Callback current = window.getCallback();
        if (current instanceof BackInterceptor) return;
        // Remembered so that removeBackInterceptor can put it back.
        mPreviousWindowCallback = current;
        window.setCallback(new BackInterceptor(current, this));
        Log.i(TAG, "back key interceptor installed on the activity window");
    }

    /** Reinstalls the interceptor when something replaced the window callback after open. */
    private void ensureBackInterceptor() {
        // Runs on each touch-down that the layout handles, so a replaced window callback is
        // wrapped again before the next back press.
        if (mLayout == null) return;
        Activity activity = activity();
        if (activity != null && !(activity.getWindow().getCallback() instanceof BackInterceptor)) {
            Log.w(TAG, "the activity window callback was replaced under us \u2014 reinstalling the back interceptor");
            // installBackInterceptor then records the replacing callback as the one teardown
            // restores.
            mPreviousWindowCallback = null;
            installBackInterceptor(activity);
        }
    }

    /**
     * Restores the original only while the window still holds an interceptor; a callback that
     * replaced it since then is left in place.
     */
    private void removeBackInterceptor(Activity activity) {
        if (mPreviousWindowCallback != null && activity != null) {
            Window window = activity.getWindow();
            if (window.getCallback() instanceof BackInterceptor) {
                window.setCallback(mPreviousWindowCallback);
            }
        }
        mPreviousWindowCallback = null;
    }

    private void registerBackCallback(Activity activity) {
        // Below API 33 there is no dispatcher and the window interceptor handles back on its own;
        // a second registration is also skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || mBackInvokedCallback != null) return;
        OnBackInvokedCallback callback = () -> {
            // Same test as the window interceptor: the page is the screen when GL does not own it
            // and a layout is open.
            if (!sGlOwnsScreen && mLayout != null) {
                Log.i(TAG, "back invoked by the system dispatcher; reporting it to the page's owner");
                fireEvent(EV_BACK_PRESSED, "back_gesture");
                return;
            }
            Log.i(TAG, "back invoked while the engine owns the screen \u2014 handing it to the activity");
            Activity current = activity();
            // When the engine owns the screen, the activity's own back handling runs instead.
            if (current != null) current.onBackPressed();
        };
        // Callbacks at PRIORITY_OVERLAY are served before callbacks at the default priority on the
        // same dispatcher.
        activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback);
        mBackInvokedCallback = callback;
        Log.i(TAG, "registered an OnBackInvokedCallback at PRIORITY_OVERLAY");
    }

    private void unregisterBackCallback(Activity activity) {
        // Nothing to undo when registration was skipped.
        if (mBackInvokedCallback == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity != null) {
            activity.getOnBackInvokedDispatcher()
                    .unregisterOnBackInvokedCallback((OnBackInvokedCallback) mBackInvokedCallback);
        }
        mBackInvokedCallback = null;
    }

    /**
     * Interceptor on the activity window: swallows BACK while the session is the visible screen and
     * reports it as EV_BACK_PRESSED; every other call delegates to the original callback, which is
     * restored on teardown.
     */
    private static final class BackInterceptor implements Window.Callback {
        private final Window.Callback mInner;
        private final WebHostAndroid mHost;

        BackInterceptor(Window.Callback inner, WebHostAndroid host) { mInner = inner; mHost = host; }

        /**
         * This method and every later one without a BACK check forward to the wrapped callback
         * with the same arguments and return its result.
         */
        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return mInner.dispatchGenericMotionEvent(event);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // While capturing, both DOWN and UP of BACK are swallowed, but only a first DOWN (not
            // a repeat) raises the event, so one press reports once.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // Taken only while the page owns the screen; otherwise it passes to the activity.
                boolean capturing = !sGlOwnsScreen && mHost.mLayout != null;
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    Log.i(TAG, "window callback saw BACK: taking=" + capturing
                            + " glOwnsScreen=" + sGlOwnsScreen
                            + " session=" + (mHost.mLayout != null));
                    if (capturing) mHost.fireEvent(EV_BACK_PRESSED, "back_key");
                }
                if (capturing) return true; // swallow outright
            }
            // Every other key, and BACK while the engine owns the screen, reaches the original
            // callback unchanged.
            return mInner.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return mInner.dispatchKeyShortcutEvent(event);
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            return mInner.dispatchPopulateAccessibilityEvent(event);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            return mInner.dispatchTouchEvent(event);
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return mInner.dispatchTrackballEvent(event);
        }

        @Override
        public void onActionModeFinished(ActionMode mode) {
            mInner.onActionModeFinished(mode);
        }

        @Override
        public void onActionModeStarted(ActionMode mode) {
            mInner.onActionModeStarted(mode);
        }

        @Override
        public void onAttachedToWindow() {
            mInner.onAttachedToWindow();
        }

        @Override
        public void onContentChanged() {
            mInner.onContentChanged();
        }

        @Override
        public boolean onCreatePanelMenu(int featureId, Menu menu) {
            return mInner.onCreatePanelMenu(featureId, menu);
        }

        @Override
        public View onCreatePanelView(int featureId) {
            return mInner.onCreatePanelView(featureId);
        }

        @Override
        public void onDetachedFromWindow() {
            mInner.onDetachedFromWindow();
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            return mInner.onMenuItemSelected(featureId, item);
        }

        @Override
        public boolean onMenuOpened(int featureId, Menu menu) {
            return mInner.onMenuOpened(featureId, menu);
        }

        @Override
        public void onPanelClosed(int featureId, Menu menu) {
            mInner.onPanelClosed(featureId, menu);
        }

        @Override
        public void onPointerCaptureChanged(boolean hasCapture) {
            mInner.onPointerCaptureChanged(hasCapture);
        }

        @Override
        public boolean onPreparePanel(int featureId, View view, Menu menu) {
            return mInner.onPreparePanel(featureId, view, menu);
        }

        @Override
        public boolean onSearchRequested() {
            return mInner.onSearchRequested();
        }

        @Override
        public boolean onSearchRequested(SearchEvent event) {
            return mInner.onSearchRequested(event);
        }

        @Override
        public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
            mInner.onProvideKeyboardShortcuts(data, menu, deviceId);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            return mInner.onWindowStartingActionMode(callback);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
            return mInner.onWindowStartingActionMode(callback, type);
        }

        @Override
        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
            mInner.onWindowAttributesChanged(attrs);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            mInner.onWindowFocusChanged(hasFocus);
        }

    }

    // ---------- HostLayout — the overlay view ----------

    @SuppressLint("ViewConstructor")
    private static final class HostLayout extends FrameLayout {

        /**
         * startLoad and teardown clear this list; flushPending drains it in order.
         */
        private final List<String> mPendingToPage = new ArrayList<>(); // awaiting receiver registration
        /**
         * Last insets JSON sent as EV_SAFE_AREA_CHANGED, so repeated identical insets are reported
         * only once.
         */
        private String mLastInsets = ZERO_INSETS;
        private final WebHostAndroid mHost;
        private final Config mCfg;
        private final BundleServer mServer;

        private WebView mWebView;
        private Button mCloseButton;
        private ProgressBar mSpinner;

        /**
         * Identity token of the armed timeout. A delayed check fires only if this field still
         * holds that check's own token.
         */
        private Object mTimeoutToken;
        /**
         * Rebuilds since the last finished page load, compared against MAX_PROCESS_RECOVERIES.
         */
        private int mProcessRecoveries;
        private View mErrorView;
        /**
         * Separate from the host's flag. teardown() sets it, and posted work that may run
         * afterwards checks it.
         */
        private boolean mTorndown;
        private boolean mPageAlive;      // the bridge has spoken → receive queue is live
        private boolean mDocumentLoaded; // onPageFinished seen (drives the timeout)
        private boolean mRevealed;       // spinner gone, WebView shown

        /**
         * Builds the WebView first and the chrome after it, so the spinner and close button are
         * later children and draw above the page.
         */
        HostLayout(Context context, WebHostAndroid host) {
            super(context);
            mHost = host;
            mCfg = host.mConfig;
            mServer = new BundleServer(context.getAssets(), mCfg);

            setBackgroundColor(0xFF000000);
            setFocusable(true);
            setFocusableInTouchMode(true);

            buildWebView(context);
            buildChrome(context);
            requestFocus(); // route back presses to the session
        }

        // ---- construction ----

        @SuppressLint("SetJavaScriptEnabled")
        private void buildWebView(Context context) {
            // Also called after a render-process death. Each call makes a new WebView with a new
            // bridge and adds it as the last child.
            WebView webView = new WebView(context);

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            // Audio/video may start without a user gesture.
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setSupportMultipleWindows(false);

            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
            settings.setTextZoom(100);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);

            // Bundle files are served through shouldInterceptRequest on the https origin, not
            // through file or content URLs, which stay disabled.
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            // Mixed content never loads, so an https page cannot pull in http resources.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

            webView.setBackgroundColor(0xFF000000);
            webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setWebViewClient(new HostWebViewClient());
            webView.setWebChromeClient(new HostChromeClient());
            // The page calls __WebHostNative.postMessage(string); each call arrives in
            // Bridge.postMessage on a WebView background thread.
            webView.addJavascriptInterface(new Bridge(this), "__WebHostNative");

            // This switch applies to every WebView in the process, not only this one.
            if (mCfg.devInspectable) WebView.setWebContentsDebuggingEnabled(true);

            mWebView = webView;
            webView.setVisibility(INVISIBLE); // stays hidden until revealContent()
            addView(webView, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        /**
         * The spinner starts hidden; Retry and a render-process rebuild are what make it visible.
         */
        private void buildChrome(Context context) {
            mSpinner = new ProgressBar(context);
            mSpinner.setVisibility(GONE);
            FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            spinnerParams.gravity = Gravity.CENTER;
            addView(mSpinner, spinnerParams);

            if (mCfg.showNativeClose) {
                mCloseButton = makeCloseButton(context);
                // A 40 dp square with 12 dp margins; publishInsets later adds the top and right
                // insets to those margins.
                int size = dp(40);
                FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(size, size);
                closeParams.gravity = Gravity.TOP | Gravity.END;
                closeParams.topMargin = dp(12);
                closeParams.rightMargin = dp(12);
                addView(mCloseButton, closeParams);
            }
        }

        private Button makeCloseButton(Context context) {
            Button button = new Button(context);
            button.setText("\u2715");
            button.setTextColor(Color.WHITE);
            button.setAllCaps(false);
            button.setPadding(0, 0, 0, 0);
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.OVAL);
            background.setColor(Color.argb(140, 0, 0, 0));
            button.setBackground(background);
            // Only reports the request; closing is left to whoever handles EV_CLOSE_REQUESTED.
            button.setOnClickListener(view -> mHost.fireEvent(EV_CLOSE_REQUESTED, "native_chrome"));
            return button;
        }

        /**
         * Converts dp to pixels with rounding; at density 2.75, 12 dp becomes 33 px.
         */
        private int dp(int value) {
            return Math.round(value * getResources().getDisplayMetrics().density);
        }

        // ---- loading ----

        void startLoad() {
            // Resets the page state so that messages queue until the new document's bridge speaks,
            // then loads the URL and arms a fresh timeout, which voids any earlier one.
            if (mTorndown || mWebView == null) return;
            mPageAlive = false;
            mDocumentLoaded = false;
            mPendingToPage.clear();
            mWebView.loadUrl(mCfg.loadUrl);
            armTimeout();
        }

        private void armTimeout() {
            // A new Object for each arm makes every timeout distinct by identity.
            final Object token = new Object();
            mTimeoutToken = token;
            // With the default 20 s the delay is 20000 ms; fractions of a millisecond are cut off,
            // so 1.5005 s gives 1500 ms.
            postDelayed(() -> {
                // A newer load or cancelTimeout() replaces the token and voids this check.
                if (!mTorndown && mTimeoutToken == token && !mDocumentLoaded) {
                    mHost.fireEvent(EV_LOAD_TIMEOUT, "document did not load");
                    // showError reveals the WebView and lays the error panel over it.
                    showError(null);
                }
            }, (long) (mCfg.loadTimeoutSec * 1000.0));
        }

        private void cancelTimeout() {
            // Only drops the token; the posted runnable stays queued and returns without acting.
            mTimeoutToken = null;
        }

        private void hideSpinner() {
            if (mSpinner != null) mSpinner.setVisibility(GONE);
        }

        /**
         * One-way until a rebuild resets mRevealed; calls in between do nothing.
         */
        private void revealContent() {
            if (mRevealed || mWebView == null) return;
            mRevealed = true;
            if (mSpinner != null) mSpinner.setVisibility(GONE);
            mWebView.setVisibility(VISIBLE);
        }

        /**
         * Reveals first, so the panel never sits over a hidden WebView with a spinner. A panel
         * that is already showing is kept, not duplicated. Every caller in this class passes null,
         * so the generic text is shown.
         */
        private void showError(String message) {
            revealContent();
            hideSpinner();
            if (mErrorView != null || mTorndown) return;

            Context context = getContext();
            LinearLayout panel = new LinearLayout(context);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setGravity(Gravity.CENTER);
            panel.setBackgroundColor(Color.rgb(15, 15, 15));

            TextView text = new TextView(context);
            text.setText(message == null || message.isEmpty() ? "Something went wrong." : message);
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER);
            text.setPadding(dp(32), 0, dp(32), dp(24));
            panel.addView(text);

            Button retry = new Button(context);
            retry.setText("Retry");
            retry.setTextColor(Color.WHITE);
            retry.setAllCaps(false);
            GradientDrawable retryBackground = new GradientDrawable();
            retryBackground.setShape(GradientDrawable.RECTANGLE);
            retryBackground.setCornerRadius(dp(8));
            retryBackground.setColor(Color.rgb(214, 43, 122));
            retry.setBackground(retryBackground);
            // Retry removes the panel, shows the spinner and reloads with a new timeout; the
            // recovery count is not changed.
            retry.setOnClickListener(view -> {
                removeView(mErrorView);
                mErrorView = null;
                if (mSpinner != null) mSpinner.setVisibility(VISIBLE);
                startLoad();
            });
            panel.addView(retry, new LinearLayout.LayoutParams(dp(160), dp(44)));

            // Without the native close chrome, the error screen offers its own close.
            if (mCloseButton == null) {
                Button close = new Button(context);
                close.setText("Close");
                close.setTextColor(Color.argb(255, 190, 190, 190));
                close.setAllCaps(false);
                close.setBackground(null);
                close.setOnClickListener(view -> mHost.fireEvent(EV_CLOSE_REQUESTED, "error_screen"));
                LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(dp(160), dp(44));
                closeParams.topMargin = dp(12);
                panel.addView(close, closeParams);
            }

            mErrorView = panel;
            addView(panel, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // The close button was added before the panel, so it is raised again to stay tappable
            // above it.
            if (mCloseButton != null) mCloseButton.bringToFront();
        }

        // ---- page messaging ----

        void sendToPage(String messageJson) {
            // Once the page is alive, delivery is immediate. Before that, messages wait and are
            // flushed in arrival order on the first page message, in the same UI-thread step, so
            // no newer message can overtake them.
            if (mTorndown) return;
            if (!mPageAlive) {
                mPendingToPage.add(messageJson);
                return;
            }
            evaluateReceive(messageJson);
        }

        private void evaluateReceive(String messageJson) {
            if (mWebView == null) return;
            // The message travels as a JS string, never as code: a message hello becomes
            // window.__webhostReceive("hello"), and a page that defines no receiver skips the
            // call.
            String literal = jsStringLiteral(messageJson);
            mWebView.evaluateJavascript(
                    "window.__webhostReceive && window.__webhostReceive(" + literal + ");", null);
        }

        private void flushPending() {
            // Copied before iterating, so the queue is already empty when delivery starts.
            List<String> pending = new ArrayList<>(mPendingToPage);
            mPendingToPage.clear();
            for (String messageJson : pending) evaluateReceive(messageJson);
        }

        /** Called on a binder thread by the bridge; hops to the UI thread. */
        void onPageMessage(String message) {
            // A null post is ignored and does not count as the bridge speaking.
            if (message == null) return;
            post(() -> {
                if (mTorndown) return;
                // The first message proves the page's bridge is up.
                if (!mPageAlive) {
                    mPageAlive = true;
                    // The bridge speaking also cancels the load timeout, even if onPageFinished
                    // has not arrived yet.
                    cancelTimeout();
                    hideSpinner();
                    flushPending();
                }
                mHost.fireMessage(message);
            });
        }

        // ---- lifecycle ----

        private void pageOnPause() {
            // WebView.onPause and onResume pause and resume what the platform allows, such as
            // animations; they do not stop JavaScript.
            if (mWebView != null) mWebView.onPause();
        }

        private void pageOnResume() {
            if (mWebView != null) mWebView.onResume();
        }

        /**
         * Reads system bar and cutout insets in pixels and converts them to dp. It stores the JSON
         * globally, reports it when it has changed, and moves the close button clear of the top
         * and right bars.
         */
        private void publishInsets(WindowInsets insets) {
            if (insets == null) return;
            int top;
            int bottom;
            int left;
            int right;
            // API 30+ reads bars and display cutout together; older levels fall back to the system
            // window insets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                top = bars.top;
                bottom = bars.bottom;
                left = bars.left;
                right = bars.right;
            } else {
                top = insets.getSystemWindowInsetTop();
                bottom = insets.getSystemWindowInsetBottom();
                left = insets.getSystemWindowInsetLeft();
                right = insets.getSystemWindowInsetRight();
            }
            // Example: a 66 px status bar at density 2.75 gives top 24, and a 0 stays 0.
            float density = getResources().getDisplayMetrics().density;
            String json = String.format(Locale.US, "{\"top\":%d,\"bottom\":%d,\"left\":%d,\"right\":%d}",
                    Math.round(top / density), Math.round(bottom / density),
                    Math.round(left / density), Math.round(right / density));
            // Stored on every call, whether it changed or not, so safeAreaInsetsJson returns the
            // newest value.
            sInsetsJson = json;
            if (!json.equals(mLastInsets)) {
                mLastInsets = json;
                mHost.fireEvent(EV_SAFE_AREA_CHANGED, json);
            }
            if (mCloseButton != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCloseButton.getLayoutParams();
                // Margins stay in pixels: the inset in pixels plus 12 dp converted, for example 66
                // + 33 = 99 px at density 2.75.
                params.topMargin = top + dp(12);
                params.rightMargin = right + dp(12);
                mCloseButton.setLayoutParams(params);
            }
        }

        @Override
        public WindowInsets onApplyWindowInsets(WindowInsets insets) {
            // Published before the insets are passed on; the superclass call still dispatches them
            // to the children.
            publishInsets(insets);
            return super.onApplyWindowInsets(insets);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Publishes the insets present at attach time too, so a value exists before any later
            // inset change.
            publishInsets(getRootWindowInsets());
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Reached when BACK gets to the view tree instead of being taken by the window
            // interceptor. While the engine does not own the screen, both DOWN and UP are consumed
            // and one event is raised per press.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !sGlOwnsScreen) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    Log.i(TAG, "back key reached the layout, not the window interceptor");
                    mHost.fireEvent(EV_BACK_PRESSED, "back_key");
                }
                // The layout consumes BACK while the page owns the screen; otherwise it passes on
                // to the activity.
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchKeyEventPreIme(KeyEvent event) {
            // Pre-IME dispatch runs before an open soft keyboard can take BACK, so a back press
            // with the keyboard up is still reported rather than only closing the keyboard.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !sGlOwnsScreen) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    Log.i(TAG, "back key taken before the IME pass; reporting it to the page's owner");
                    mHost.fireEvent(EV_BACK_PRESSED, "back_key");
                }
                return true;
            }
            return super.dispatchKeyEventPreIme(event);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (sGlOwnsScreen) return false; // let the GL surface below take the input
            // Each touch-down is also used to check that the back interceptor is still installed.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) mHost.ensureBackInterceptor();
            return super.dispatchTouchEvent(event);
        }

        private final class HostWebViewClient extends WebViewClient {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Fresh document: the old page's receiver is gone. Queued messages wait for the
                // new page's bridge.
                mPageAlive = false;
                mDocumentLoaded = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mDocumentLoaded = true;
                mProcessRecoveries = 0; // a successfully finished load clears the kill history
                cancelTimeout();
                hideSpinner();
                // Fires again after each retry or rebuild, with the finished URL as detail.
                mHost.fireEvent(EV_PAGE_LOADED, url == null ? "" : url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (!mCfg.serveLocal) return null; // pass-through (external URL)
                Uri url = request.getUrl();
                // Only the pinned host is served locally; requests to any other host go to the
                // network.
                if (url == null || !mCfg.pinnedHost.equalsIgnoreCase(url.getHost())) return null;
                // Runs on a WebView background thread. BundleServer's fields are all final and set
                // in its constructor.
                return mServer.serve(url, request.getRequestHeaders());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // A request without a URL is refused.
                if (url == null) return true;
                // about:blank stays in the WebView.
                if ("about:blank".equals(url.toString())) return false;
                boolean pinned = mCfg.pinnedScheme.equalsIgnoreCase(url.getScheme())
                        && (mCfg.pinnedHost.isEmpty()
                            || mCfg.pinnedHost.equalsIgnoreCase(url.getHost()));
                if (pinned) return false;
                Log.w(TAG, "blocked navigation to " + url);
                // Returning true cancels the navigation; nothing opens the URL anywhere else.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A failed image, script or other subresource leaves the page running; only a
                // main-frame failure shows the error panel.
                if (!request.isForMainFrame()) return;
                cancelTimeout();
                String diagnosis = "load error " + error.getErrorCode() + " for " + request.getUrl();
                Log.w(TAG, diagnosis);
                mHost.fireEvent(EV_LOAD_FAILED, diagnosis);
                showError(null);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only 4xx and 5xx main-frame responses count as failures, and that includes
                // BundleServer's own 404.
                if (!request.isForMainFrame() || errorResponse.getStatusCode() < 400) return;
                cancelTimeout();
                String diagnosis = "HTTP " + errorResponse.getStatusCode()
                        + " for " + request.getUrl();
                Log.w(TAG, diagnosis);
                mHost.fireEvent(EV_LOAD_FAILED, diagnosis);
                showError(null);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.O)
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true tells the WebView that the app handled the death, so the app's
                // process is not killed with the renderer.
                if (mTorndown) return true;
                String reason = (detail != null && detail.didCrash())
                        ? "render process crashed" : "render process killed (system reclaim)";
                // Example with a limit of 2: the first and second deaths rebuild, and a third
                // before any onPageFinished raises EV_PROCESS_DIED and shows the error panel.
                if (mProcessRecoveries < MAX_PROCESS_RECOVERIES) {
                    mProcessRecoveries++;
                    Log.w(TAG, reason + "; rebuilding (attempt " + mProcessRecoveries + ")");
                    // Dispose on a later turn: we are inside the client callback of the very
                    // WebView being destroyed.
                    post(() -> {
                        if (mTorndown) return;
                        // The dead view is removed and destroyed, then a new WebView is added
                        // last, and the spinner, close button and error panel are raised back
                        // above it in that order.
                        removeView(view);
                        view.destroy();
                        mWebView = null;
                        // Reset so that the new view, which is built invisible, can be revealed
                        // again.
                        mRevealed = false;
                        buildWebView(getContext());
                        if (mSpinner != null) { mSpinner.setVisibility(VISIBLE); mSpinner.bringToFront(); }
                        if (mCloseButton != null) mCloseButton.bringToFront();
                        if (mErrorView != null) mErrorView.bringToFront();
                        // The new page starts unknown, so messages sent in the meantime queue
                        // until its bridge speaks.
                        startLoad();
                    });
                } else {
                    mHost.fireEvent(EV_PROCESS_DIED, reason);
                    showError(null);
                }
                return true; // the app survives a WebView death
            }
        }

        /** No popups and no JS dialogs: all of them are cancelled. */
        private final class HostChromeClient extends WebChromeClient {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Returning false refuses every new window; the settings also turn multiple
                // windows off.
                return false;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // cancel() answers the page's dialog at once: alert returns, confirm yields false
                // and prompt yields null.
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                                      JsPromptResult result) {
                result.cancel();
                return true;
            }
        }

        // ---- teardown ----

        void teardown() {
            // Detaches the clients and the bridge before stopping and blanking the WebView, so
            // callbacks and page messages from the dying page stop here, then destroys it.
            if (mTorndown) return;
            mTorndown = true;
            cancelTimeout();
            mPendingToPage.clear();
            if (mWebView != null) {
                // A plain WebViewClient rather than null keeps the about:blank load inside this
                // WebView instead of handing it to another app.
                mWebView.setWebViewClient(new WebViewClient());
                mWebView.setWebChromeClient(null);
                mWebView.removeJavascriptInterface("__WebHostNative");
                mWebView.stopLoading();
                mWebView.loadUrl("about:blank");
                removeView(mWebView);
                mWebView.destroy();
                mWebView = null;
            }
        }
    }

    /** The __WebHostNative bridge. postMessage is the only page-to-native channel. */
    public static final class Bridge {
        private final HostLayout mLayout;

        Bridge(HostLayout layout) { mLayout = layout; }

        /**
         * The WebView calls this on a background thread; onPageMessage posts the rest of the work
         * to the UI thread.
         */
        @JavascriptInterface
        public void postMessage(String message) {
            mLayout.onPageMessage(message);
        }
    }

    // ---------- bundle server (virtual document at the synthetic domain) ----------

    /**
     * Resolves https://{game}.webhost.androidplatform.net/... to bundle_root files or Android
     * assets. Path only — the host match is done by the caller.
     */
    private static final class BundleServer {

        private final AssetManager mAssets;
        private final File mRoot; // null when no bundle_root
        private final String mAssetRoot; // asset subfolder; "" when none
        /**
         * Canonical roots are computed once; fileInside uses them to reject paths that resolve
         * outside a root.
         */
        private final String mCanonicalRoot; // "" when no bundle_root
        private final File[] mResourceRoots;
        private final String[] mCanonicalResourceRoots;
        private final boolean mResourceAssets;
        /**
         * The SDK script as UTF-8 bytes. When it is empty, the SDK route answers with an empty
         * body and no tag is injected.
         */
        private final byte[] mSdkJs;

        BundleServer(AssetManager assets, Config config) {
            mAssets = assets;
            // An empty bundleRoot means no folder: a null mRoot makes fileInside return null for
            // every bundle lookup.
            mRoot = config.bundleRoot.isEmpty() ? null : new File(config.bundleRoot);
            mAssetRoot = config.bundleAssetRoot;
            mCanonicalRoot = canonicalOf(mRoot);
            mResourceRoots = new File[config.resourceRoots.length];
            mCanonicalResourceRoots = new String[config.resourceRoots.length];
            for (int i = 0; i < config.resourceRoots.length; i++) {
                mResourceRoots[i] = new File(config.resourceRoots[i]);
                mCanonicalResourceRoots[i] = canonicalOf(mResourceRoots[i]);
            }
            mResourceAssets = config.resourceAssets;
            mSdkJs = config.sdkJs.getBytes(StandardCharsets.UTF_8);
        }

        /**
         * Falls back to the absolute path if canonical resolution fails, so the root can still be
         * used in the prefix test.
         */
        private static String canonicalOf(File root) {
            if (root == null) return "";
            try {
                return root.getCanonicalPath();
            } catch (IOException e) {
                return root.getAbsolutePath();
            }
        }

        /**
         * Lookup order is the SDK route, then the resource route, then the bundle folder, then the
         * asset folder, and otherwise a 404.
         */
        WebResourceResponse serve(Uri url, Map<String, String> requestHeaders) {
            String path = url.getEncodedPath();
            // Example: a request for "/" and a request with an empty path both serve index.html.
            if (path == null || path.isEmpty() || "/".equals(path)) path = "/index.html";

            // Private routes, answered before the document lookup: /__host__/sdk.js is the
            // injected SDK; /__host__/res/<path> serves media from the resource roots.
            if (SDK_PATH.equals(path)) {
                // Cacheable like bundle files, and a Range header is honored.
                return respond(mSdkJs, "text/javascript", rangeOf(requestHeaders), true);
            }
            if (path.startsWith(RES_PREFIX)) {
                // Example: /__host__/res/sfx/hit.mp3 gives sfx/hit.mp3 with audio/mpeg, while
                // /__host__/res/data.json is refused by its extension.
                String relative = normalize(path.substring(RES_PREFIX.length()));
                if (relative == null || relative.isEmpty()) return notFound(path);
                String mime = resourceMimeFor(relative);
                if (mime == null) {
                    Log.w(TAG, "res refused '" + relative + "': extension is not servable on this route");
                    return notFound(path);
                }
                // Roots are tried in their configured order, and the first root holding the file
                // wins.
                for (int i = 0; i < mResourceRoots.length; i++) {
                    File local = fileInside(mResourceRoots[i], mCanonicalResourceRoots[i], relative);
                    if (local != null) return respondFile(local, mime, rangeOf(requestHeaders), false);
                }
                if (mResourceAssets) {
                    long[] range = rangeOf(requestHeaders);
                    // Without a Range header the asset streams from its file descriptor. With a
                    // range, or when the asset cannot be opened as a descriptor (such as a
                    // compressed asset), the whole asset is read into memory instead.
                    if (range == null) {
                        WebResourceResponse streamed = respondAssetStreamed(relative, mime, false);
                        if (streamed != null) return streamed;
                    }
                    byte[] data = readAsset(relative);
                    // Resource responses are sent with no-store, unlike bundle files.
                    if (data != null) return respond(data, mime, range, false);
                }
                return notFound(path);
            }
            // normalize returns null for an empty path and for a ".." that climbs above the root.
            String relative = normalize(path);
            if (relative == null) return notFound(path);

            File localFile = fileInside(mRoot, mCanonicalRoot, relative);
            if (localFile != null) {
                // HTML is read into memory so the SDK tag can be inserted; if that read fails, the
                // file is streamed as-is without injection.
                if (isHtml(relative)) {
                    byte[] html = readFile(localFile);
                    if (html != null) {
                        // A Range on HTML applies to the rewritten bytes.
                        return respond(maybeInjectSdkTag(relative, html), mimeFor(relative),
                                rangeOf(requestHeaders), true);
                    }
                }
                // Non-HTML files go out as file-backed streams (byte ranges honored).
                return respondFile(localFile, mimeFor(relative), rangeOf(requestHeaders), true);
            }

            if (!mAssetRoot.isEmpty()) {
                String assetPath = mAssetRoot + "/" + relative;
                long[] range = rangeOf(requestHeaders);
                // HTML from assets is buffered for the same reason; other assets stream when no
                // range is requested.
                if (range == null && !isHtml(relative)) {
                    WebResourceResponse streamed = respondAssetStreamed(assetPath, mimeFor(relative), true);
                    if (streamed != null) return streamed;
                }
                byte[] assetData = readAsset(assetPath);
                if (assetData != null) {
                    return respond(maybeInjectSdkTag(relative, assetData), mimeFor(relative), range, true);
                }
            }

            // The 404 log names the normalized relative path.
            return notFound(relative);
        }

        // ---- internals ----

        private byte[] readAsset(String assetPath) { // null = absent or unreadable
            // Copies in 16 KiB chunks until the end of the stream, and returns null on any I/O
            // error.
            InputStream input = null;
            try {
                input = mAssets.open(assetPath, AssetManager.ACCESS_BUFFER);
                // available() only sizes the first buffer, with a minimum of 1 KiB.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(1024, input.available()));
                byte[] chunk = new byte[16 * 1024];
                for (int read; (read = input.read(chunk)) > 0; ) buffer.write(chunk, 0, read);
                return buffer.toByteArray();
            } catch (IOException e) {
                return null;
            } finally {
                closeQuietly(input);
            }
        }

        /**
         * Returns null on any I/O error, which makes the HTML caller stream the file instead.
         */
        private static byte[] readFile(File file) {
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(file, "r");
                byte[] data = new byte[(int) raf.length()];
                raf.readFully(data);
                return data;
            } catch (IOException e) {
                return null;
            } finally {
                closeQuietly(raf);
            }
        }

        /** Buffered response with Range support (video/audio seek). */
        private WebResourceResponse respond(byte[] data, String mime,
                                            long[] range, boolean cacheable) {
            Map<String, String> headers = baseHeaders(cacheable);
            if (range == null) {
                headers.put("Content-Length", Integer.toString(data.length));
                return response(mime, 200, "OK", headers, new ByteArrayInputStream(data));
            }
            // Example: for 1000 bytes and "bytes=100-", start is 100, stop is 999 and length is
            // 900, sent as "bytes 100-999/1000".
            int start = (int) clamp(range[0], 0, data.length == 0 ? 0 : data.length - 1);
            // An open end (-1) means the last byte. An end past the data is cut back to the last
            // byte, and an end before the start is raised to the start.
            int stop = (int) clamp(range[1] < 0 ? data.length - 1 : range[1], start,
                    data.length == 0 ? 0 : data.length - 1);
            int length = data.length == 0 ? 0 : stop - start + 1;
            headers.put("Content-Range", "bytes " + start + "-" + stop + "/" + data.length);
            headers.put("Content-Length", Integer.toString(length));
            return response(mime, 206, "Partial Content", headers,
                    new ByteArrayInputStream(data, start, length));
        }

        private WebResourceResponse respondAssetStreamed(
                String assetPath, String mime, boolean cacheable) {
            AssetFileDescriptor afd = null;
            try {
                // openFd works only for assets stored uncompressed; a failure returns null and the
                // caller buffers the asset instead.
                afd = mAssets.openFd(assetPath);
                long length = afd.getLength();
                if (length < 0) { // unknown length → buffered fallback
                    closeQuietly(afd);
                    return null;
                }
                InputStream stream = afd.createInputStream(); // owns the fd from here
                Map<String, String> headers = baseHeaders(cacheable);
                headers.put("Content-Length", Long.toString(length));
                // This path has no Range support, which is why callers take it only when no range
                // was requested.
                return response(mime, 200, "OK", headers, stream);
            } catch (IOException e) {
                closeQuietly(afd);
                return null;
            }
        }

        /**
         * A whole-file request streams through FileInputStream. A range request seeks a
         * RandomAccessFile and wraps it in BoundedRafStream, which closes the file when the stream
         * is closed.
         */
        private WebResourceResponse respondFile(File file, String mime,
                                                long[] range, boolean cacheable) {
            long length = file.length();
            Map<String, String> headers = baseHeaders(cacheable);
            try {
                if (range == null) {
                    headers.put("Content-Length", Long.toString(length));
                    return response(mime, 200, "OK", headers, new FileInputStream(file));
                }
                // Example: for a 5000-byte file and "bytes=4000-", start is 4000, stop is 4999 and
                // contentLength is 1000, sent as "bytes 4000-4999/5000".
                long start = clamp(range[0], 0, length == 0 ? 0 : length - 1);
                long stop = clamp(range[1] < 0 ? length - 1 : range[1], start,
                        length == 0 ? 0 : length - 1);
                long contentLength = length == 0 ? 0 : stop - start + 1;
                RandomAccessFile raf = new RandomAccessFile(file, "r");
                raf.seek(start);
                headers.put("Content-Range", "bytes " + start + "-" + stop + "/" + length);
                headers.put("Content-Length", Long.toString(contentLength));
                return response(mime, 206, "Partial Content", headers,
                        new BoundedRafStream(raf, contentLength));
            } catch (IOException e) {
                // An I/O failure while opening the file becomes a 404 named after the file.
                return notFound(file.getName());
            }
        }

        private Map<String, String> baseHeaders(boolean cacheable) {
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept-Ranges", "bytes");
            // Bundle and SDK responses may be cached for an hour; resource responses and 404s are
            // never cached.
            headers.put("Cache-Control", cacheable ? "public, max-age=3600" : "no-store");
            // Any origin may read these responses.
            headers.put("Access-Control-Allow-Origin", "*");
            return headers;
        }

        private WebResourceResponse response(
                String mime, int status, String reason, Map<String, String> headers, InputStream body) {
            // The utf-8 charset is attached to every response, whatever its type.
            return new WebResourceResponse(mime, "utf-8", status, reason, headers, body);
        }

        private WebResourceResponse notFound(String what) {
            Log.w(TAG, "404 " + what);
            Map<String, String> headers = baseHeaders(false);
            headers.put("Content-Length", "0");
            return response("text/plain", 404, "Not Found", headers,
                    new ByteArrayInputStream(new byte[0]));
        }

        /**
         * Inserts the SDK script tag right after the opening head tag when an SDK is configured
         * and the page does not already mention its path.
         */
        private byte[] maybeInjectSdkTag(String path, byte[] htmlData) {
            if (mSdkJs.length == 0 || !isHtml(path)) return htmlData;
            String html = new String(htmlData, StandardCharsets.UTF_8);
            if (html.contains(SDK_PATH)) return htmlData; // already referenced
            // Matches in any case, so "<HEAD lang=x>" is found. The tag goes right after its ">",
            // so "<head><title>" becomes "<head><script
            // src=\"/__host__/sdk.js\"></script><title>".
            int headOpen = indexOfIgnoreCase(html, "<head");
            if (headOpen < 0) {
                Log.w(TAG, path + " has no <head>; SDK not installed");
                return htmlData;
            }
            int headEnd = html.indexOf('>', headOpen);
            // A head tag with no closing ">" leaves the page unchanged.
            if (headEnd < 0) return htmlData;
            Log.w(TAG, path + " does not reference " + SDK_PATH + "; inserting it");
            String rebuilt = html.substring(0, headEnd + 1) + SDK_TAG + html.substring(headEnd + 1);
            return rebuilt.getBytes(StandardCharsets.UTF_8);
        }
    }

    /** Stream limited to length bytes; closes the file when closed (ranges). */
    private static final class BoundedRafStream extends InputStream {
        private final RandomAccessFile mFile;
        private long mRemaining;

        BoundedRafStream(RandomAccessFile file, long length) { mFile = file; mRemaining = length; }

        @Override public int read() throws IOException {
            // Never reads past mRemaining, so the response ends at the range's last byte even
            // though the file continues.
            if (mRemaining <= 0) return -1;
            int value = mFile.read();
            if (value >= 0) mRemaining--;
            return value;
        }
        @Override public int read(byte[] buf, int offset, int length) throws IOException {
            if (mRemaining <= 0) return -1;
            // Example: with 1000 bytes left, a request for 8192 bytes reads at most 1000.
            int read = mFile.read(buf, offset, (int) Math.min(length, mRemaining));
            if (read > 0) mRemaining -= read;
            return read;
        }
        @Override public void close() throws IOException { mFile.close(); }
    }

    // ---------- helpers ----------

    private static boolean isHtml(String path) {
        // Case-insensitive, so INDEX.HTM counts as HTML.
        String lower = path.toLowerCase(Locale.US);
        return lower.endsWith(".html") || lower.endsWith(".htm");
    }

    /** Quotes a string as a JS string literal, escaping line separators and lone surrogates. */
    private static String jsStringLiteral(String value) {
        StringBuilder out = new StringBuilder(value.length() + 16);
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                // U+2028 and U+2029 are escaped so the literal holds no raw line separator inside
                // the evaluated script.
                case '\u2028': out.append("\\u2028"); break;
                case '\u2029': out.append("\\u2029"); break;
                default:
                    if (c >= ' ' && (c < '\ud800' || c > '\udfff')) {
                        out.append(c);
                    } else {
                        out.append(String.format(Locale.US, "\\u%04x", (int) c));
                    }
                    break;
            }
        }
        return out.append('"').toString();
    }

    /** "bytes=a-b" → {a,b} (a=0 when empty, b=-1 unbounded); null when absent or malformed. */
    private static long[] rangeOf(Map<String, String> headers) {
        // Header names are matched in any case. Examples: bytes=0-99 gives {0,99} and bytes=500-
        // gives {500,-1}; bytes=0-1,5-9 splits into three parts and gives null, and bytes=x-1
        // fails to parse and gives null.
        if (headers == null) return null;
        String value = null;
        for (Map.Entry<String, String> entry : headers.entrySet())
            if ("range".equalsIgnoreCase(entry.getKey())) { value = entry.getValue(); break; }
        if (value == null || !value.startsWith("bytes=")) return null;
        // The limit of -1 keeps a trailing empty part, so "500-" splits into "500" and "".
        String[] parts = value.substring("bytes=".length()).split("-", -1);
        if (parts.length != 2) return null;
        try {
            long start = parts[0].isEmpty() ? 0 : Long.parseLong(parts[0].trim());
            long end = parts[1].isEmpty() ? -1 : Long.parseLong(parts[1].trim());
            return new long[]{start, end};
        } catch (NumberFormatException e) {
            return null; // junk → serve the whole document
        }
    }

    /**
     * Math.max is applied last, so min wins if it ever exceeds max.
     */
    private static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }

    private static String normalize(String rawPath) { // null = escape attempt or empty
        String decoded = Uri.decode(rawPath); // also blocks encoded-traversal tricks
        // Example: "a/./b//../c.png" gives "a/c.png", while "../x", "%2e%2e/x" and "/" all give
        // null.
        String[] segments = decoded.split("/");
        List<String> kept = new ArrayList<>();
        for (String segment : segments) {
            if (segment.isEmpty() || ".".equals(segment)) continue;
            if ("..".equals(segment)) {
                if (kept.isEmpty()) return null;
                kept.remove(kept.size() - 1);
            } else {
                kept.add(segment);
            }
        }
        if (kept.isEmpty()) return null;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < kept.size(); i++) {
            if (i > 0) out.append('/');
            out.append(kept.get(i));
        }
        return out.toString();
    }

    /**
     * getCanonicalPath resolves symlinks and "..", and the result must be the root itself or lie
     * under the root plus a separator. Example: with root /data/b, a candidate that resolves to
     * /data/b2/x is rejected even though it starts with /data/b.
     */
    private static File fileInside(File root, String canonicalRoot, String relative) {
        if (root == null || relative == null || relative.isEmpty()) return null;
        File candidate = new File(root, relative);
        try {
            String canonical = candidate.getCanonicalPath();
            if (!canonical.equals(canonicalRoot)
                    && !canonical.startsWith(canonicalRoot + File.separator)) return null; // symlink escape
            // Directories and missing paths return null, so the caller moves on to the next
            // source.
            return candidate.isFile() ? candidate : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Only the last dot counts, so "a.tar.gz" is typed by "gz"; unknown or missing extensions fall
     * to application/octet-stream.
     */
    private static String mimeFor(String path) {
        int dot = path.lastIndexOf('.');
        String ext = dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.US);
        switch (ext) {
            case "html": case "htm": return "text/html";
            case "js":   case "mjs": return "text/javascript";
            case "css":  return "text/css";
            case "json": return "application/json";
            case "wasm": return "application/wasm";
            case "png":  return "image/png";
            case "jpg":  case "jpeg": return "image/jpeg";
            case "gif":  return "image/gif";
            case "webp": return "image/webp";
            case "svg":  return "image/svg+xml";
            case "ico":  return "image/x-icon";
            case "mp3":  return "audio/mpeg";
            case "ogg":  return "audio/ogg";
            case "wav":  return "audio/wav";
            case "m4a":  return "audio/mp4";
            case "mp4":  return "video/mp4";
            case "webm": return "video/webm";
            case "woff": return "font/woff";
            case "woff2": return "font/woff2";
            case "ttf":  return "font/ttf";
            case "txt":  return "text/plain";
            default:     return "application/octet-stream";
        }
    }

    /**
     * Content types the resource route may serve, by a static extension table — never sniffed.
     * An extension outside it is refused outright (null → 404).
     */
    private static String resourceMimeFor(String path) {
        int dot = path.lastIndexOf('.');
        String ext = dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.US);
        switch (ext) {
            case "png":  return "image/png";
            case "jpg":  case "jpeg": return "image/jpeg";
            case "gif":  return "image/gif";
            case "webp": return "image/webp";
            case "svg":  return "image/svg+xml";
            case "mp3":  return "audio/mpeg";
            case "ogg":  return "audio/ogg";
            case "wav":  return "audio/wav";
            case "m4a":  return "audio/mp4";
            case "mp4":  return "video/mp4";
            case "webm": return "video/webm";
            case "woff": return "font/woff";
            case "woff2": return "font/woff2";
            case "ttf":  return "font/ttf";
            default:     return null; // not servable here (text, json, js, wasm, and unknowns included)
        }
    }

    /** ASCII case-insensitive indexOf. */
    private static int indexOfIgnoreCase(String haystack, String needle) {
        // Used here only to find "<head" in a page.
        return haystack.toLowerCase(Locale.US).indexOf(needle.toLowerCase(Locale.US));
    }

    /**
     * Accepts null, and swallows close errors so that cleanup in a finally block cannot replace
     * the result.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try { closeable.close(); } catch (IOException ignored) {}
    }
}
