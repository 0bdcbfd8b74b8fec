/*
 * Singleton wrapping URLEncoder and URLDecoder with UTF-8.
 */
package com.zenbevio.httplib;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * UTF-8 URL encoding and decoding for native code.
 */
final class HttpUrl
{
    private static final String CHARSET = "UTF-8";
    private static final HttpUrl sInstance = new HttpUrl();

    private HttpUrl() { }

    static HttpUrl getInstance() {
        return sInstance;
    }

    String urlEncode(String url) {
        try {
            // Form encoding: "a b&c" becomes "a+b%26c", and decoding turns the plus back into a
            // space.
            return URLEncoder.encode(url, CHARSET);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this only wraps the checked exception.
            throw new IllegalStateException(e);
        }
    }

    String urlDecode(String url) {
        try {
            return URLDecoder.decode(url, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
