/*
 * Holds the nonce only; there is no cloud project number setter.
 */
package com.google.android.play.core.integrity;

/** Stand-in for Play Integrity (not served): a request holds its nonce. */
public class IntegrityTokenRequest {
    private final String mNonce;

    private IntegrityTokenRequest(String nonce) {
        mNonce = nonce;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String mNonce;

        public Builder setNonce(String nonce) {
            mNonce = nonce;
            return this;
        }

        public IntegrityTokenRequest build() {
            return new IntegrityTokenRequest(mNonce);
        }
    }
}
