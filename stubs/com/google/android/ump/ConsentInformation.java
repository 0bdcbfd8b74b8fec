package com.google.android.ump;

import android.app.Activity;

/**
 * Plain stand-in for Google's User Messaging Platform (a consent service, not rebuilt). An update
 * succeeds; privacy options are then required when the user is in a region that needs them, which
 * a test sets. Before an update the requirement is unknown.
 */
public class ConsentInformation {
    public static boolean inRegulatedRegion = false;

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private PrivacyOptionsRequirementStatus mStatus = PrivacyOptionsRequirementStatus.UNKNOWN;
    boolean formShown;

    ConsentInformation() {
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        // From the UI thread this runs before returning, and onFailure is never called.
        activity.runOnUiThread(() -> {
            mStatus = inRegulatedRegion ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return mStatus;
    }
}
