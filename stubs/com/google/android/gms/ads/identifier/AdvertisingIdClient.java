package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Plain stand-in for Play services' advertising ID (not served): the ID is made once for the
 * process, as a device's is made once for it.
 */
public class AdvertisingIdClient {
    private static final Info sInfo = new Info(UUID.randomUUID().toString());

    public static Info getAdvertisingIdInfo(Context context) {
        // No main-thread check here, unlike Play services, which throws.
        return sInfo;
    }

    public static final class Info {
        private final String mId;

        Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
