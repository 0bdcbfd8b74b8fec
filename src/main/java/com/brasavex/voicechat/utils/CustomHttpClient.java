/*
 * Sends requests asynchronously through one OkHttp client, each to the base URL plus a path with
 * the stored Authorization header, and can shut the client down.
 */
package com.brasavex.voicechat.utils;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Calls the voice server: its base URL plus a path, with the Authorization header it was given.
 */
public class CustomHttpClient {
    private final OkHttpClient mClient = new OkHttpClient();
    private final String mBaseUrl;
    private final String mAuthorization;

    public CustomHttpClient(String baseUrl, String authorization) {
        mBaseUrl = baseUrl;
        mAuthorization = authorization;
    }

    public void httpCall(String path, String method, String contentType, RequestBody body, Callback callback) throws IOException {
        Request request;
        // OkHttp's builder throws IllegalArgumentException for a malformed URL or a method and
        // body that do not fit, such as a GET with a body; it reaches the caller as an IOException
        // naming the full URL.
        try {
            request = new Request.Builder().url(mBaseUrl + path)
                    .header("Authorization", mAuthorization)
                    .header("Content-Type", contentType)
                    .method(method, body)
                    .build();
        } catch (IllegalArgumentException e) {
            throw new IOException("bad request to " + mBaseUrl + path, e);
        }
        mClient.newCall(request).enqueue(callback);
    }

    public void dispose() {
        mClient.dispatcher().cancelAll();
        mClient.dispatcher().executorService().shutdown();
    }
}
