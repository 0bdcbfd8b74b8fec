package com.bumptech.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** Stand-in for Glide (served only as an Android archive): called members only. */
public class RequestManager {
    private final Context mContext;

    RequestManager(Context context) {
        mContext = context;
    }

    public RequestBuilder<Drawable> load(String source) {
        return new RequestBuilder<>(mContext, source);
    }
}
