package com.zenbevio.httplib;

import java.io.InputStream;

/**
 * Settings of the request processor: cookies are kept, and no certificate is pinned, so HTTPS
 * uses the platform's trust.
 */
final class HttpRequestProcessorPropertiesHolder
{
    /**
     * Created when the class loads, so getProperties() never returns null.
     */
    private static final HttpRequestProcessorPropertiesHolder sProperties = new HttpRequestProcessorPropertiesHolder();

    private HttpRequestProcessorPropertiesHolder() { }

    static HttpRequestProcessorPropertiesHolder getProperties() {
        return sProperties;
    }

    boolean isCookieManagerAvail() {
        return true;
    }

    /**
     * Null means no certificate file, and callers must handle it.
     */
    InputStream getCertFile() {
        return null;
    }
}
