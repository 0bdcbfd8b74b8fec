package com.bumptech.glide.request.target;

/** Stand-in for Glide (served only as an Android archive): called members only. */
public interface Target<R> {
    int SIZE_ORIGINAL = Integer.MIN_VALUE;
}
