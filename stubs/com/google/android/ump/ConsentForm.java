package com.google.android.ump;

/** Plain stand-in for Google's User Messaging Platform (a consent service, not rebuilt). */
public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
