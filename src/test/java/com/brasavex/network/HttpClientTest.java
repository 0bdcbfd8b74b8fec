/*
 * Sends three requests through HttpClient to a MockWebServer and captures each outcome with a
 * shadowed processResponse, which records "reqId isSuccessful statusCode body". Each request is
 * awaited through the count in Natives.calls before the next one goes out. This keeps the recorded
 * order in step with the server's queued responses: 200 JSON, 404 text, then a body whose headers
 * are delayed 3 seconds. The last request runs after lowering both timeouts, so it must fail and
 * report status 500. The recorded POST is then checked for method, content type and body.
 */
package com.brasavex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Natives;
import org.cocos2dx.cpp.Wait;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HttpClientTest.ShadowHttpClient.class)
public class HttpClientTest {

    /**
     * Turns the response callback into a plain string in Natives.calls, so the test can assert on
     * it without the real callback running.
     */
    @Implements(HttpClient.class)
    public static class ShadowHttpClient {
        @Implementation
        protected static void processResponse(String reqId, boolean isSuccessful, String responseBody, int statusCode) {
            Natives.record(reqId + " " + isSuccessful + " " + statusCode + " " + responseBody);
        }
    }

    @Test
    public void requestsFromNativeCodeGetTheirResponses() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        Natives.calls.clear();
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{\"rooms\":3}"));
            server.enqueue(new MockResponse().setResponseCode(404).setBody("no table"));
            server.enqueue(new MockResponse().setBody("late").setHeadersDelay(3, TimeUnit.SECONDS));
            server.start();

            // Request type 0 with an empty content type and null body; the assertion below shows
            // it takes the first queued response, 200 with the rooms JSON.
            HttpClient.sendRequest("get-1", 0, server.url("/rooms").toString(), "", null);
            Wait.until(() -> Natives.calls.size() == 1);
            // Type 1 sends the UTF-8 bytes as a POST with the given content type, as the recorded
            // request confirms. It gets the queued 404, reported as isSuccessful=false.
            HttpClient.sendRequest("post-2", 1, server.url("/table").toString(), "application/json",
                    "{\"seat\":2}".getBytes(StandardCharsets.UTF_8));
            Wait.until(() -> Natives.calls.size() == 2);
            // Set below the 3-second header delay queued for /slow, so this request times out and
            // is reported as a failure with status 500.
            HttpClient.setReadTimeout(1);
            HttpClient.setConnectTimeout(1);
            HttpClient.sendRequest("get-3", 0, server.url("/slow").toString(), "", null);
            Wait.until(() -> Natives.calls.size() == 3);

            // The marker is stripped so the comparison holds whichever thread delivered the
            // callback.
            assertEquals("get-1 true 200 {\"rooms\":3}", Natives.calls.get(0).replace(" (off GL thread)", ""));
            assertEquals("post-2 false 404 no table", Natives.calls.get(1).replace(" (off GL thread)", ""));
            // Only the prefix is fixed, because the body reported for a timeout is not a fixed
            // string; the full entry is the failure message.
            assertTrue(Natives.calls.get(2), Natives.calls.get(2).startsWith("get-3 false 500"));
            // Takes the first recorded request and discards it, so the next take returns the POST;
            // the server hands requests back in arrival order.
            server.takeRequest();
            RecordedRequest post = server.takeRequest();
            assertEquals("POST", post.getMethod());
            assertEquals("application/json", post.getHeader("Content-Type"));
            assertEquals("{\"seat\":2}", post.getBody().readUtf8());
        }
    }
}
