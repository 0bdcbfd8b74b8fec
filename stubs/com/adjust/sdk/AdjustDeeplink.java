package com.adjust.sdk;

import android.net.Uri;

/** Stand-in for the Adjust SDK (its service can't be had): a link to resolve. */
public class AdjustDeeplink {
    final Uri url;

    public AdjustDeeplink(Uri url) {
        this.url = url;
    }
}
