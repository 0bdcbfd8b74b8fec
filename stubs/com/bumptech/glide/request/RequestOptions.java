package com.bumptech.glide.request;

/** Stand-in for Glide (served only as an Android archive): called members only. The size to scale a loaded image to; SIZE_ORIGINAL keeps it. */
public class RequestOptions {
    public int width = com.bumptech.glide.request.target.Target.SIZE_ORIGINAL;
    public int height = com.bumptech.glide.request.target.Target.SIZE_ORIGINAL;

    public RequestOptions override(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public RequestOptions override(int size) {
        return override(size, size);
    }

    public RequestOptions fitCenter() {
        // Does nothing here, unlike Glide's, which scales.
        return this;
    }
}
