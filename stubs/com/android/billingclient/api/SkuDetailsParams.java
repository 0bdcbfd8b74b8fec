package com.android.billingclient.api;

import java.util.List;

/** Plain stand-in for Google Play Billing (a billing service, not rebuilt); see PlayStore. */
public class SkuDetailsParams {
    final List<String> skus;

    SkuDetailsParams(List<String> skus) {
        this.skus = skus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> mSkus;

        public Builder setSkusList(List<String> skus) {
            mSkus = skus;
            return this;
        }

        /**
         * The type is ignored; every lookup searches the one PlayStore catalog.
         */
        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(mSkus);
        }
    }
}
