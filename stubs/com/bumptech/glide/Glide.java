package com.bumptech.glide;

import android.content.Context;

/** Stand-in for Glide (served only as an Android archive): called members only. Loads a file path or URL, off the main thread, into a view or a listener. */
public class Glide {
    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }
}
