package com.google.android.gms.ads.preload;

import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Plain stand-in for Google Mobile Ads' preloading (an ad service, not rebuilt): keeps each preload
 * ID's buffer full, as the preloaders do, loading through the same fill rule as a single load.
 */
public class AdBuffer<T extends FullScreenAd> {
    private final Function<String, T> mFactory;
    private final Map<String, Deque<T>> mBuffers = new HashMap<>();
    private final Map<String, PreloadConfiguration> mConfigurations = new HashMap<>();
    private final Map<String, PreloadCallbackV2> mCallbacks = new HashMap<>();

    public AdBuffer(Function<String, T> factory) {
        mFactory = factory;
    }

    public synchronized boolean start(String preloadId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
        mBuffers.put(preloadId, new ArrayDeque<>());
        mConfigurations.put(preloadId, configuration);
        mCallbacks.put(preloadId, callback);
        for (int i = 0; i < configuration.bufferSize; i++) {
            fill(preloadId);
        }
        return true;
    }

    private void fill(String preloadId) {
        MobileAds.post(() -> {
            PreloadCallbackV2 callback = mCallbacks.get(preloadId);
            LoadAdError error = MobileAds.noFillError(mConfigurations.get(preloadId).adUnitId);
            if (error != null) {
                callback.onAdFailedToPreload(preloadId, error);
                return;
            }
            T ad = mFactory.apply(mConfigurations.get(preloadId).adUnitId);
            synchronized (this) {
                mBuffers.get(preloadId).add(ad);
            }
            callback.onAdPreloaded(preloadId, ad.getResponseInfo());
        });
    }

    public synchronized boolean isAdAvailable(String preloadId) {
        Deque<T> buffer = mBuffers.get(preloadId);
        return buffer != null && !buffer.isEmpty();
    }

    public synchronized T pollAd(String preloadId) {
        Deque<T> buffer = mBuffers.get(preloadId);
        T ad = buffer == null ? null : buffer.poll();
        if (ad != null) {
            if (buffer.isEmpty()) {
                mCallbacks.get(preloadId).onAdsExhausted(preloadId);
            }
            fill(preloadId);
        }
        return ad;
    }
}
