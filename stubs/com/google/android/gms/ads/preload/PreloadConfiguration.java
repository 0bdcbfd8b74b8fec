package com.google.android.gms.ads.preload;

/** Plain stand-in for Google Mobile Ads (an ad service, not rebuilt). */
public class PreloadConfiguration {
    final String adUnitId;
    final int bufferSize;

    PreloadConfiguration(String adUnitId, int bufferSize) {
        this.adUnitId = adUnitId;
        this.bufferSize = bufferSize;
    }

    public static class Builder {
        private final String mAdUnitId;
        private int mBufferSize = 2;

        public Builder(String adUnitId) {
            mAdUnitId = adUnitId;
        }

        public Builder setBufferSize(int bufferSize) {
            mBufferSize = bufferSize;
            return this;
        }

        public PreloadConfiguration build() {
            return new PreloadConfiguration(mAdUnitId, mBufferSize);
        }
    }
}
