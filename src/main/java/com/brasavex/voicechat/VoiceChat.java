/*
 * A static entry point for voice chat that holds at most one SessionController at a time. start
 * leaves any earlier controller's session before replacing it. Each session call returns a neutral
 * value (-1, false or nothing) when no controller exists. The permission helpers check, request
 * and track the record-audio permission: updatePermission records a denial, and onResume later
 * fires an enabled event once the permission has been granted.
 */
package com.brasavex.voicechat;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.cocos2dx.cpp.AppActivity;

public class VoiceChat
{
    private static final String TAG = "VoiceChat";
    private static SessionController m_sessionController;
    /**
     * This request code is sent with the permission request so the activity's result callback can
     * match the answer to it.
     */
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 101;
    /**
     * updatePermission sets this flag, and onResume clears it after firing the enabled event.
     */
    private static boolean m_isMicPermissionDeniedBeforeChangingPermission = false;


    public static void start(final String sessionID, String serverURL, String username, String password, String localParticipantID, String STURNServer)
    {
        AppActivity activity = AppActivity.getInstance();

        // With no activity, nothing is stopped or started, so an earlier controller stays as it
        // was.
        if (activity == null)
        {
            Log.i(TAG, "app activity not set, exiting!!!!");
            return;
        }

        // An earlier controller leaves its session before it is replaced.
        stop();
        m_sessionController = new SessionController(activity);
        m_sessionController.startSession(sessionID, serverURL, username, password, localParticipantID, STURNServer);
    }

    public static void stop()
    {
        if (m_sessionController == null)
        {
            return;
        }

        m_sessionController.leaveSession();
        // Cleared after leaving, so later calls take the null paths until start runs again.
        m_sessionController = null;
    }


    public static void toggleMic()
    {
        if (m_sessionController == null)
        {
            return;
        }

        m_sessionController.toggleMic();
    }

    public static boolean isMicUnmuted()
    {
        if (m_sessionController == null)
        {
            return false;
        }
        return m_sessionController.isMicUnmuted();
    }

    public static int toggleRemoteParticipant(String id)
    {
        if (m_sessionController == null)
        {
            return -1;
        }
        return m_sessionController.toggleRemoteParticipant(id);
    }

    public static int getRemoteParticipantLocalState(String id)
    {
        if (m_sessionController == null)
        {
            return -1;
        }
        return m_sessionController.getRemoteParticipantLocalState(id);
    }

    public static boolean muteUnmuteAllRemoteParticipant(boolean state)
    {
        if (m_sessionController == null)
        {
            return false;
        }
        return m_sessionController.muteUnmuteAllRemoteParticipant(state);
    }

    public static void askForPermissions()
    {
        AppActivity activity = AppActivity.getInstance();

        if (activity == null)
            return;

        if (!hasRequiredPermissions())
        {
            // The request is asynchronous. The user's answer is not returned here; it arrives at
            // the activity with code 101.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
        }
    }

    public static boolean canAskForPermissions()
    {
        // True only on API 23 or later, where runtime permission requests exist, and only when
        // AppActivity does not report never-ask-again for the mic.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppActivity.neverAskAgainSelected(Manifest.permission.RECORD_AUDIO));
    }

    public static boolean hasRequiredPermissions()
    {
        AppActivity activity = AppActivity.getInstance();

        if (activity == null)
            return false;

        return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPermissionDenied()
    {
        AppActivity activity = AppActivity.getInstance();

        // With no activity this reports denied, just as hasRequiredPermissions reports not
        // granted.
        if (activity == null)
            return true;

        return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED;
    }

    public static void openAppSettings()
    {
        AppActivity activity = AppActivity.getInstance();

        activity.openAppSettings();
    }

    /**
     * Records whether the mic is denied right now. onResume checks this flag, so a grant made
     * while the user was away fires eventVoiceChatEnabled.
     */
    public static void updatePermission()
    {
        m_isMicPermissionDeniedBeforeChangingPermission = isPermissionDenied();
    }

    public static void onResume()
    {
        // Fires "eventVoiceChatEnabled" once when the mic permission was denied before and is
        // granted now.
        if (m_isMicPermissionDeniedBeforeChangingPermission && hasRequiredPermissions())
        {
            m_isMicPermissionDeniedBeforeChangingPermission = false;
            AppActivity.publishEvent("eventVoiceChatEnabled", "");
        }
    }

    public static boolean isConnected()
    {
        if (m_sessionController == null)
        {
            return false;
        }
        return m_sessionController.isConnected();
    }

}
