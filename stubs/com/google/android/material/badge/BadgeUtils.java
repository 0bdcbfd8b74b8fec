package com.google.android.material.badge;

import android.view.View;

/** Stand-in for Material Components (served only as an Android archive): called members only. A badge is drawn in its anchor's overlay. */
public class BadgeUtils {
    public static void attachBadgeDrawable(BadgeDrawable badge, View anchor) {
        badge.placeOn(anchor.getWidth());
        anchor.getOverlay().add(badge);
    }

    public static void detachBadgeDrawable(BadgeDrawable badge, View anchor) {
        anchor.getOverlay().remove(badge);
    }
}
