package org.cocos2dx.cpp;

import android.content.Intent;
import android.util.Log;

import com.brasavex.localstorage.LocalStorage;

import java.util.HashMap;

/**
 * Shares invite links built by the deep-link handlers, and remembers the last one in native
 * storage.
 */
public class InviteInterface {
    private static final String TAG = "InviteInterface";

    public static void cacheLinkParams(String link, HashMap<String, String> linkParams) {
        Log.d(TAG, "cacheLinkParams: " + link + " " + linkParams);
        AppActivity.runNative(() -> LocalStorage.setLastInviteLink(link));
    }

    /**
     * Shortens the invite link and shares it: through Singular's links, or through Firebase's
     * when Singular's are off.
     */
    public static void shortenDeepLink(String title, String subject, String shareType, String deepLinkUrl, String payload, HashMap<String, String> cacheParams) {
        if (!SingularDeepLinkHandler.getInstance().shortenDeepLink(title, subject, shareType, deepLinkUrl, payload, cacheParams)) {
            FirebaseDeepLinkHandler.getInstance().shortenDeepLink(title, subject, shareType, deepLinkUrl, payload, cacheParams);
        }
    }

    /**
     * Opens the system share sheet with the link; the subject goes with it and the title heads
     * the sheet. The type is logged: every type shares through the sheet.
     */
    public static void shareDeepLinkByType(String type, String link, String subject, String title) {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            return;
        }
        Log.d(TAG, "shareDeepLinkByType: " + type + " " + link);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, link);
        activity.startActivity(Intent.createChooser(share, title));
    }
}
