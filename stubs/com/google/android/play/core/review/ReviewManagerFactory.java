package com.google.android.play.core.review;

import android.content.Context;

/** Plain stand-in for Play's in-app review (not served as a jar); see ReviewManager. */
public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
