/*
 * Builders only store values, and each returned task has already completed.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Stand-in for Firebase Dynamic Links (its service can't be had). With no server to shorten it,
 * a built link is the long form: https://{domain}/?link={deep link}&apn=...&st=...&sd=...
 */
public class DynamicLink {

    public static class Builder {
        private Uri mLink;
        private String mDomain;
        private String mTitle;
        private String mDescription;
        private String mIosBundleId;

        Builder() {
        }

        public Builder setLink(Uri link) {
            mLink = link;
            return this;
        }

        public Builder setDynamicLinkDomain(String domain) {
            mDomain = domain;
            return this;
        }

        /**
         * Android parameters are dropped here, where the real builder puts them in the link.
         */
        public Builder setAndroidParameters(AndroidParameters parameters) {
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            mTitle = parameters.title;
            mDescription = parameters.description;
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            mIosBundleId = parameters.bundleId;
            return this;
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            TaskCompletionSource<ShortDynamicLink> source = new TaskCompletionSource<>();
            if (mLink == null || mDomain == null) {
                source.setException(new IllegalArgumentException("link and domain are required"));
            } else {
                source.setResult(new ShortDynamicLink(new Uri.Builder().scheme("https").authority(mDomain).path("/")
                        .appendQueryParameter("link", mLink.toString())
                        .appendQueryParameter("ibi", mIosBundleId)
                        .appendQueryParameter("st", mTitle)
                        .appendQueryParameter("sd", mDescription).build()));
            }
            return source.getTask();
        }
    }

    public static class AndroidParameters {
        public static class Builder {
            public AndroidParameters build() {
                return new AndroidParameters();
            }
        }
    }

    public static class SocialMetaTagParameters {
        String title;
        String description;

        public static class Builder {
            private final SocialMetaTagParameters mParameters = new SocialMetaTagParameters();

            public Builder setDescription(String description) {
                mParameters.description = description;
                return this;
            }

            public Builder setTitle(String title) {
                mParameters.title = title;
                return this;
            }

            public SocialMetaTagParameters build() {
                return mParameters;
            }
        }
    }

    public static class IosParameters {
        String bundleId;

        public static class Builder {
            private final IosParameters mParameters = new IosParameters();

            public Builder(String bundleId) {
                mParameters.bundleId = bundleId;
            }

            /**
             * Custom scheme and App Store ID are ignored; the real builder adds them to the link.
             */
            public Builder setCustomScheme(String scheme) {
                return this;
            }

            public Builder setAppStoreId(String appStoreId) {
                return this;
            }

            public IosParameters build() {
                return mParameters;
            }
        }
    }
}
