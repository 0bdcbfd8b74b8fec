/*
 * Sends asynchronous HTTP GET and POST requests for native code on one shared OkHttpClient, and
 * returns each result through processResponse, keyed by the caller's reqId. init must run before
 * any other method, since they all use the static client. The timeout setters replace the client
 * with a rebuilt copy, and only when the value actually changes. Requests are enqueued through
 * Firebase Performance's OkHttp wrapper. HttpCallback reports transport failures as status 500 and
 * a missing body as status 204.
 */
package com.brasavex.network;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {

    /**
     * Reported whenever a response has no body, whatever status the server actually sent.
     */
    private static final int NULL_RESPONSE = 204;
    /**
     * Reported for transport failures in onFailure, with the exception's localized message as the
     * body.
     */
    private static final int INTERNAL_ERROR = 500;

    private static OkHttpClient httpClient;

    public static native void processResponse(String reqId, boolean isSuccessful, String responseBody, int statusCode);

    static class HttpCallback implements Callback{

        private final String reqId;

        public HttpCallback(String reqId) {
            this.reqId = reqId;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            processResponse(reqId, false, e.getLocalizedMessage(), INTERNAL_ERROR);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if (response.body() == null) {
                processResponse(reqId, false, "", NULL_RESPONSE);
                return;
            }
            // Non-2xx responses that have a body still arrive here; for example, a 404 is reported
            // with isSuccessful false, its body text and code 404.
            processResponse(reqId, response.isSuccessful(), response.body().string(), response.code());
        }
    }

    enum MethodType {
        GET,
        POST
    }

    public static void init() {
        httpClient = new OkHttpClient
                .Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    static void setReadTimeout(int timeout_seconds) {
        // The comparison is in milliseconds; for example, asking for 60 s matches the default
        // 60000 ms and leaves the client unchanged.
        if (httpClient.readTimeoutMillis() == timeout_seconds * 1000) {
            return;
        }
        httpClient = httpClient.newBuilder().readTimeout(timeout_seconds, TimeUnit.SECONDS).build();
    }

    static void setConnectTimeout(int timeout) {
        if (httpClient.connectTimeoutMillis() == timeout * 1000) {
            return;
        }
        httpClient = httpClient.newBuilder().connectTimeout(timeout, TimeUnit.SECONDS).build();
    }

    static void sendRequest(String reqId, int method, String url, String contentType,
                            byte[] requestBody) {
        Request.Builder reqBuilder = new Request.Builder().url(url);
        // method is matched against enum ordinals, where 0 means GET and 1 means POST; any other
        // value leaves the builder at OkHttp's default method, GET, and ignores the body.
        if (method == MethodType.GET.ordinal()) {
            reqBuilder.get();
        } else if (method == MethodType.POST.ordinal()) {
            reqBuilder.post(RequestBody.create(requestBody, MediaType.get(contentType)));
        }

        Request req = reqBuilder.build();
        Call call = httpClient.newCall(req);
        FirebasePerfOkHttpClient.enqueue(call, new HttpCallback(reqId));
    }
}
