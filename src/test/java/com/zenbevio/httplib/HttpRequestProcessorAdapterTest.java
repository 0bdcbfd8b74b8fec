/*
 * Calls the SWIG director upcall entry points in directorJNI directly with the adapter singletons,
 * the same path native code takes. Every string argument is passed as UTF-8 bytes. process returns
 * an error code, 0 on success, and fills one-element out arrays with the status code, content type
 * and content. The tests cover a header container, a JSON POST, a form POST from the fixed
 * parameters, an error status, cancel and reuse of a request ID, an unknown request type, a
 * malformed URL, and URL encoding and decoding.
 */
package com.zenbevio.httplib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zenbevio.httplib.jni.directorJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Native code reaches the adapters through the SWIG upcalls, as it does in the app. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestProcessorAdapterTest {
    /**
     * The upcalls take byte arrays rather than Strings, so every text argument is UTF-8 encoded
     * here.
     */
    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The parameter string "a=1&b=2" is fixed; it becomes the form body when the body is empty.
     * "vxa/1.0" is the user agent the server should receive.
     */
    private static int process(int id, String url, int type, String body, int headers, int[] code, byte[][] contentType, byte[][] content) {
        return directorJNI.SwigDirector_IHttpRequestProcessor_process(HttpRequestProcessorAdapter.getInstance(),
                id, b(url), b("a=1&b=2"), type, b(body), b(""), 0, b("vxa/1.0"), headers, code, contentType, content);
    }

    @Test
    public void processesRequestsAndCancels() throws Exception {
        HttpRequestProcessorAdapter adapter = HttpRequestProcessorAdapter.getInstance();
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"ok\":1}"));
            server.enqueue(new MockResponse().setBody("form"));
            server.enqueue(new MockResponse().setResponseCode(503).setBody("busy"));
            server.start();
            String url = server.url("/voice").toString();

            // The header container is an int handle. setHeader adds X-Room: 7 to it, and passing
            // the handle to process attaches those headers to the request.
            int headers = directorJNI.SwigDirector_IHttpRequestProcessor_makeHeaderContainer(adapter);
            directorJNI.SwigDirector_IHttpRequestProcessor_setHeader(adapter, headers, b("X-Room"), b("7"));
            // One-element arrays act as out parameters that process fills for each request and
            // overwrites on the next one.
            int[] code = new int[1];
            byte[][] contentType = new byte[1][];
            byte[][] content = new byte[1][];
            // A POST body with non-ASCII text: its length is counted in bytes.
            assertEquals(0, process(1, url, 1, "{\"name\":\"Zoë\"}", headers, code, contentType, content));
            assertEquals(200, code[0]);
            assertEquals("application/json", new String(contentType[0], StandardCharsets.UTF_8));
            assertEquals("{\"ok\":1}", new String(content[0], StandardCharsets.UTF_8));
            RecordedRequest post = server.takeRequest();
            assertEquals("7", post.getHeader("X-Room"));
            // The adapter sends Content-Type text/xml even for this JSON body, while X-Room and
            // the user agent come through as passed.
            assertEquals("text/xml", post.getHeader("Content-Type"));
            assertEquals("vxa/1.0", post.getHeader("User-Agent"));
            assertEquals("{\"name\":\"Zoë\"}", post.getBody().readUtf8());

            // An empty body posts the parameters as a form.
            assertEquals(0, process(2, url, 1, "", 99, code, contentType, content));
            // With type 1 and an empty body, the request body is exactly the fixed parameter
            // string.
            assertEquals("a=1&b=2", server.takeRequest().getBody().readUtf8());

            // A 503 still returns 0 from process. The status lands in code[0], and content comes
            // back empty even though the server sent "busy".
            assertEquals(0, process(3, url, 0, "", 99, code, contentType, content));
            assertEquals(503, code[0]);
            assertArrayEquals(new byte[0], content[0]);

            // Cancelling ID 4 before it is processed makes process return 5001 for that ID. reuse
            // clears the mark, so the next call with ID 4 is handled and fails only on the unknown
            // type 9; the order of these three calls matters.
            directorJNI.SwigDirector_IHttpRequestProcessor_cancel(adapter, 4);
            assertEquals(5001, process(4, url, 0, "", 99, code, contentType, content));
            directorJNI.SwigDirector_IHttpRequestProcessor_reuse(adapter, 4);
            assertEquals(HttpResponse.UNITY_HTTPLIB_CANNOT_PROCESS_REQUEST_TYPE_ERROR, process(4, url, 9, "", 99, code, contentType, content));
            // A URL without a scheme or host is rejected with the malformed-URL code before any
            // request is sent.
            assertEquals(HttpResponse.UNITY_HTTPLIB_MALFORMED_URL_ERROR, process(5, "nowhere", 0, "", 99, code, contentType, content));
        }
        HttpUrlAdapter urls = HttpUrlAdapter.getInstance();
        // Worked example: the space becomes "+", "&" becomes %26, "=" becomes %3D, and "é" becomes
        // its two UTF-8 bytes %C3%A9. urlDecode reverses each step.
        assertEquals("a+b%26c%3D%C3%A9", new String(directorJNI.SwigDirector_IHttpUrl_urlEncode(urls, b("a b&c=é")), StandardCharsets.UTF_8));
        assertEquals("a b&c=é", new String(directorJNI.SwigDirector_IHttpUrl_urlDecode(urls, b("a+b%26c%3D%C3%A9")), StandardCharsets.UTF_8));
    }
}
