package com.android.billingclient.api;

/** Plain stand-in for Google Play Billing (a billing service, not rebuilt); see PlayStore. */
public class QueryPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setProductType(String productType) {
            // The type is ignored here, unlike Play Billing.
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
