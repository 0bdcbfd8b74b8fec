package com.google.android.play.core.review;

/** Plain stand-in for Play's in-app review (not served as a jar): an opaque review handle. */
public class ReviewInfo {
    ReviewInfo() {
    }
}
