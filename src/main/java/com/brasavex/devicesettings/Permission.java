/*
 * Static helpers that check and request microphone and phone-state permissions through the current
 * AppActivity instance. When no instance exists, the grant checks return false and the denial
 * check returns true. openAppSettings records whether the microphone was denied before the user
 * leaves for settings, and onResume later compares that with the current grant to publish a
 * voice-chat event. For this to work, the two calls must run in that order.
 */
package com.brasavex.devicesettings;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import org.cocos2dx.cpp.AppActivity;

public class Permission {

    /**
     * Written only by openAppSettings and kept until the next call, so every onResume in between
     * tests the same snapshot.
     */
    private static boolean m_isMicPermissionDeniedBeforeChangingPermission = false;

    public static boolean canAskForMicPermission() {
        return AppActivity.canAskForPermission( Manifest.permission.RECORD_AUDIO );
    }

    public static void askForMicPermission() {
        AppActivity appActivity = AppActivity.getInstance();
        // With no activity instance, the request is skipped silently.
        if ( appActivity != null ) {
            appActivity.launchRecordAudioPermission();
        }
    }

    public static boolean canAskForPhoneCallPermission() {
        return AppActivity.canAskForPermission( Manifest.permission.READ_PHONE_STATE );
    }

    public static void askForPhoneCallPermission() {
        AppActivity appActivity = AppActivity.getInstance();
        if ( appActivity != null ) {
            appActivity.launchPhoneCallPermission();
        }
    }

    public static boolean hasRequiredPermissions() {
        AppActivity activity = AppActivity.getInstance();
        final boolean result;
        if (activity == null) {
            result = false;
        } else {
            // Only RECORD_AUDIO is checked here.
            result = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }
        return result;
    }

    public static boolean hasPhoneCallPermission() {
        AppActivity activity = AppActivity.getInstance();
        final boolean result;
        if (activity == null) {
            result = false;
        } else {
            result = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        }
        return result;
    }

    public static boolean isPermissionDenied() {
        AppActivity activity = AppActivity.getInstance();
        final boolean denied;

        if ( activity == null ) {
            // A missing activity counts as denied, the opposite default to the grant checks above.
            denied = true;
        }
        else {
            denied = ( ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED);
        }
        return denied;
    }

    public static void openAppSettings() {
        AppActivity.getInstance().openAppSettings();
        // The snapshot is taken right after settings is launched, before the user can change
        // anything, so it holds the state going in.
        m_isMicPermissionDeniedBeforeChangingPermission = isPermissionDenied();
    }

    public static void onResume() {

        // This fires on a change from denied to granted, for example denied when settings opened
        // and granted on return.
        if ( m_isMicPermissionDeniedBeforeChangingPermission && hasRequiredPermissions() ) {
            AppActivity.publishEvent( "eventVoiceChatEnabled", "");
        }
    }
}
