/*
 * Launches a minigame from native game code and reports its exit back through native callbacks.
 * launchCashTown posts to the main thread. beginLaunch then refuses overlapping requests using the
 * static sessionActive and launchPending flags. launchWhenPreviousSessionIsGone polls every 100
 * ms, for up to 8 s, until no running process name ends in ":unity_minigame", then hands the
 * ticket to f_2. onActivityResult clears sessionActive when result code 9001 returns and passes
 * the "is_game_over" extra to native code; any other request code is delegated to f_2.
 */
package org.cocos2dx.cpp;

import H5.f_2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

public final class CashTownParchisiBridge implements f_2.b_2, f_2.a_2 {
    /**
     * onActivityResult uses this code to recognise the minigame's return, and only this code
     * resets sessionActive.
     */
    public static final int REQUEST_CODE_CASH_TOWN = 9001;
    private static final String TAG = "CashTownParchisiBridge";
    /**
     * This total wait is checked every PREVIOUS_SESSION_POLL_MS, so a launch polls about 80 times
     * at most before going ahead anyway.
     */
    private static final long PREVIOUS_SESSION_WAIT_MS = 8000L;
    private static final long PREVIOUS_SESSION_POLL_MS = 100L;
    private static final String UNITY_PROCESS_SUFFIX = ":unity_minigame";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * sessionActive stays true from a successful launch until the matching onActivityResult, and
     * launchPending is true while polling; either one blocks a new launch.
     */
    private static boolean sessionActive = false;
    private static boolean launchPending = false;

    public static final String ENTRY_TICKET = "ct_ticket";

    private native void onCashTownExit(boolean isGameOver);

    private native void onCashTownModuleInstalled();

    /**
     * Registers this object with the f_2 instance for the application context, passing it once for
     * each of the two interfaces it implements.
     */
    public void configure(Activity activity) {
        Context applicationContext = activity.getApplicationContext();
        f_2.i(applicationContext).h(false, activity, this, this);
    }

    @Override
    public void onModuleInstalled() {
        onCashTownModuleInstalled();
    }

    @Override
    public void onDeliveryPending(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (activity.getFragmentManager() == null) {
                return;
            }
            activity.getFragmentManager().findFragmentByTag("cashTownDeliveryPendingDialog");
        });
    }

    public static boolean isCashTownDownloaded() {
        Context activity = AppActivity.getInstance();
        if (activity == null) {
            return false;
        }
        return f_2.i(activity.getApplicationContext()).k();
    }

    public static void applyDeliveryState(boolean hasBeenDelivered) {
        Context activity = AppActivity.getInstance();
        if (activity == null) {
            return;
        }
        f_2.i(activity.getApplicationContext()).f(hasBeenDelivered);
    }

    /**
     * Invalid calls are dropped here, before posting, so later steps can assume a host activity
     * existed and a non-empty ticket.
     */
    public static void launchCashTown(String ticket) {
        if (AppActivity.getInstance() == null) {
            return;
        }
        if (ticket == null || ticket.isEmpty()) {
            return;
        }
        mainHandler.post(() -> beginLaunch(ticket));
    }

    private static void beginLaunch(String ticket) {
        if (sessionActive || launchPending) {
            Log.d(TAG, "launchCashTown ignored :: session already active or launch pending");
            return;
        }

        // The deadline is fixed once and reused by every re-poll; for example, starting at uptime
        // 1000 ms gives a deadline of 9000 ms.
        launchPending = true;
        long deadlineMs = SystemClock.uptimeMillis() + PREVIOUS_SESSION_WAIT_MS;

        launchWhenPreviousSessionIsGone(ticket, deadlineMs);
    }

    private static void launchWhenPreviousSessionIsGone(String ticket, long deadlineMs) {
        // Leaving the foreground cancels the launch and clears launchPending, so a later call can
        // try again.
        if (!AppActivity.isAppInForeground()) {
            Log.d(TAG, "launchCashTown dropped :: host no longer in foreground");
            launchPending = false;
            return;
        }

        // Wait for a previous minigame process to exit, up to the deadline
        if (isUnityProcessAlive() && SystemClock.uptimeMillis() < deadlineMs) {
            mainHandler.postDelayed(() -> launchWhenPreviousSessionIsGone(ticket, deadlineMs),
                    PREVIOUS_SESSION_POLL_MS);
            return;
        }

        // This point is reached either because the old process is gone or because the deadline
        // passed while it was still running.
        launchPending = false;
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            return;
        }

        // When l returns false, no session is marked, so the next launchCashTown is not blocked.
        sessionActive = f_2.i(activity.getApplicationContext())
                .l(activity, ticket);
    }

    /**
     * A missing activity, service or process list counts as not alive, which lets the launch
     * proceed at once.
     */
    private static boolean isUnityProcessAlive() {
        Activity activity = AppActivity.getInstance();
        if (activity == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        if (runningProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : runningProcesses) {
            if (process.processName != null && process.processName.endsWith(UNITY_PROCESS_SUFFIX)) {
                return true;
            }
        }
        return false;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CASH_TOWN) {
            sessionActive = false;
            // A null intent or a missing extra counts as not game over.
            boolean isGameOver = data != null && data.getBooleanExtra("is_game_over", false);
            onCashTownExit(isGameOver);
            return true;
        }
        // Other request codes are delegated to f_2; the result is false only when there is no host
        // activity.
        Context activity = AppActivity.getInstance();
        if (activity == null) {
            return false;
        }
        return f_2.i(activity.getApplicationContext()).j(requestCode, resultCode);
    }
}
