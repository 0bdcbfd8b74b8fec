package com.singular.sdk;

/** Stand-in for the Singular SDK (its service can't be had): a resolved link's passthrough. */
public class SingularLinkParams {
    private final String mPassthrough;

    SingularLinkParams(String passthrough) {
        mPassthrough = passthrough;
    }

    public String getPassthrough() {
        return mPassthrough;
    }
}
