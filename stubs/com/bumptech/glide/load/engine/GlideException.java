package com.bumptech.glide.load.engine;

/** Stand-in for Glide (served only as an Android archive): called members only. */
public class GlideException extends Exception {
    public GlideException(String message, Throwable cause) {
        super(message, cause);
    }
}
