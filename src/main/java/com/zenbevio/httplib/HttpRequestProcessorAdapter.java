/*
 * Bridges the native-facing IHttpRequestProcessor interface to HttpRequestProcessor, taking
 * strings as byte arrays and returning results through one-element out-arrays. Headers are staged
 * first: makeHeaderContainer hands out an id, setHeader fills that container, and process takes it
 * and removes it, so each container serves one request.
 */
package com.zenbevio.httplib;

import android.util.Log;

import com.zenbevio.httplib.jni.IHttpRequestProcessor;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class HttpRequestProcessorAdapter extends IHttpRequestProcessor
{
    private final static String TAG = "HttpRequestProcessorAdapter";
    private static final HttpRequestProcessorAdapter sInstance = new HttpRequestProcessorAdapter();

    /**
     * Ids start at 1 and only increase; makeHeaderContainer is synchronized, so concurrent calls
     * get distinct ids.
     */
    private int mNextHeaderContainerId = 1;
    /**
     * The concurrent map lets setHeader and process run without the lock that makeHeaderContainer
     * holds; the inner HashMaps themselves have no locking.
     */
    private ConcurrentHashMap<Integer,HashMap<String, String>> mHeaderContainers = new ConcurrentHashMap <Integer,HashMap<String, String>>();

    private HttpRequestProcessorAdapter() { }

    public static HttpRequestProcessorAdapter getInstance() {
        return sInstance;
    }

    /**
     * Always returns true; cancellation is recorded even for ids with nothing in flight.
     */
    @Override
    public boolean cancel(int uniqueId) {
        HttpRequestProcessor.getInstance().cancel(uniqueId);
        return true;
    }

    @Override
    public synchronized int makeHeaderContainer() {
        final int headerContainerId = mNextHeaderContainerId++;
        mHeaderContainers.put(headerContainerId, new HashMap<String, String>());
        return headerContainerId;
    }

    @Override
    public int process(int uniqueId, byte[] url, byte[] paramsList, int requestType, byte[] body, byte[] httpProxyServer, int httpProxyPort, byte[] userAgent, int headerContainerId, int[] responseCode, byte[][] contentType, byte[][] content)
    {
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.mUrl = new String(url);
        httpRequest.mParamsList = new String(paramsList);
        httpRequest.mRequestType = requestType;
        httpRequest.mBody = new String(body);
        httpRequest.mHttpProxyServer = new String(httpProxyServer);
        httpRequest.mHttpProxyPort = httpProxyPort;
        httpRequest.mUserAgent = new String(userAgent);
        // Removing the container means a second process call with the same container id sends no
        // caller headers.
        if (mHeaderContainers.containsKey(headerContainerId)) {
            httpRequest.mHeaders = mHeaderContainers.get(headerContainerId);
            mHeaderContainers.remove(headerContainerId);
        } else {
            Log.i(TAG, "Sending an empty HTTP header map");
            httpRequest.mHeaders = new HashMap<>();
        }
        HttpResponse httpResponse = HttpRequestProcessor.getInstance().process(uniqueId, httpRequest);
        responseCode[0] = httpResponse.mResponseCode;
        contentType[0] = httpResponse.getContentType();
        content[0] = httpResponse.mContent;
        return httpResponse.mErrorCode;
    }

    @Override
    public boolean reuse(int uniqueId) {
        HttpRequestProcessor.getInstance().reuse(uniqueId);
        return true;
    }

    @Override
    public boolean setHeader(int headerContainerId, byte[] headerName, byte[] headerValue) {
        if (mHeaderContainers.containsKey(headerContainerId)) {
            mHeaderContainers.get(headerContainerId).put(new String(headerName), new String(headerValue));
            return true;
        } else {
            return false;
        }
    }
}
