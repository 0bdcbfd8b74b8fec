package com.android.billingclient.api;

import java.util.List;

/** Plain stand-in for Google Play Billing (a billing service, not rebuilt); see PlayStore. */
public class BillingFlowParams {
    final String productId;

    BillingFlowParams(String productId) {
        this.productId = productId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String mProductId;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mProductId = skuDetails.getSku();
            return this;
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            // Only the first entry's product id is kept; the library keeps the whole list, and an
            // empty list throws here.
            mProductId = list.get(0).productDetails.getProductId();
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(mProductId);
        }
    }

    public static class ProductDetailsParams {
        final ProductDetails productDetails;

        ProductDetailsParams(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private ProductDetails mProductDetails;

            public Builder setProductDetails(ProductDetails productDetails) {
                mProductDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(mProductDetails);
            }
        }
    }
}
