package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Plain stand-in for Unity Ads (an ad service, not rebuilt): committed metadata is kept. */
public class MetaData {
    public static final Map<String, Object> committed = new HashMap<>();

    private final Map<String, Object> mValues = new HashMap<>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        mValues.put(key, value);
        return true;
    }

    public void commit() {
        synchronized (committed) {
            committed.putAll(mValues);
        }
    }
}
