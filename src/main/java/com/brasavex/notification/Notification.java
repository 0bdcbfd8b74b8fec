/*
 * Asks the current AppActivity to launch the notification permission request, and does nothing
 * when no activity instance exists.
 */
package com.brasavex.notification;

import org.cocos2dx.cpp.AppActivity;

public class Notification {

        public static void askForNotificationPermission() {
                AppActivity activity = AppActivity.getInstance();
                if (activity != null)
                        activity.launchNotificationPermission();
        }
}
