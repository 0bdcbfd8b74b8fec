package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Plain stand-in for Google's User Messaging Platform (a consent service, not rebuilt). A form
 * that is required "shows" (it is logged) and is dismissed at once; one that is not required is
 * dismissed without showing, or refused for the privacy options form.
 */
public class UserMessagingPlatform {
    private static final String TAG = "UserMessagingPlatform";
    private static ConsentInformation sConsentInformation;

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (sConsentInformation == null) {
            sConsentInformation = new ConsentInformation();
        }
        return sConsentInformation;
    }

    private static boolean required() {
        return sConsentInformation != null && sConsentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        // The form shows at most once per process. The listener is called before this returns.
        if (required() && !sConsentInformation.formShown) {
            sConsentInformation.formShown = true;
            Log.i(TAG, "consent form shown");
        }
        listener.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        if (!required()) {
            listener.onConsentFormDismissed(new FormError(2, "Privacy options form is not required."));
            return;
        }
        Log.i(TAG, "privacy options form shown");
        listener.onConsentFormDismissed(null);
    }
}
