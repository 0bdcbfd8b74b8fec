package com.zenbevio.httplib;

import java.util.HashMap;

/**
 * One request from native code, as the adapter fills it in. Timeouts are in milliseconds; 0 means
 * none.
 */
class HttpRequest
{
    String mUrl;
    String mParamsList;
    int mRequestType;
    String mBody;
    String mHttpProxyServer;
    int mHttpProxyPort;
    String mUserAgent;
    /**
     * One value per header name; a repeated name keeps the last put.
     */
    HashMap<String, String> mHeaders;
    int mConnectionTimeout;
    int mReadTimeout;
}
