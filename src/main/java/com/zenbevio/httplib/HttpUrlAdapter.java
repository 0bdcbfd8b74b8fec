/*
 * Exposes HttpUrl's URL encoding and decoding through the native-facing IHttpUrl interface,
 * converting between byte arrays and strings with the platform default charset in both directions.
 */
package com.zenbevio.httplib;

import com.zenbevio.httplib.jni.IHttpUrl;

public final class HttpUrlAdapter extends IHttpUrl
{
    private static final HttpUrlAdapter ourInstance = new HttpUrlAdapter();

    private HttpUrlAdapter() { }

    public static HttpUrlAdapter getInstance() {
        return ourInstance;
    }

    @Override
    public byte[] urlDecode(byte[] url) {
        return HttpUrl.getInstance().urlDecode(new String(url)).getBytes();
    }

    @Override
    public byte[] urlEncode(byte[] url) {
        return HttpUrl.getInstance().urlEncode(new String(url)).getBytes();
    }
}
