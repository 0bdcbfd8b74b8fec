/*
 * Runs HTTP requests on a shared cached thread pool for callers identified by integer ids, and
 * turns every outcome into an HttpResponse that carries either an HTTP status or a library error
 * code. process submits an HttpResponseCallable, which calls back into process_via_future. That
 * method opens the connection with an optional proxy and an optional custom CA. downloadData then
 * sets the method, headers and body, and reads back at most MAX_DATA_SIZE bytes. cancel, reuse and
 * process share mFutures and mCancelled under the instance lock: once an id is cancelled, every
 * later process call for it returns 5001 until reuse clears the flag.
 */
package com.zenbevio.httplib;

import android.annotation.TargetApi;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

final class HttpRequestProcessor
{
    private final static String TAG = "HttpRequestProcessor";
    /**
     * 1048576 is 2^20 bytes (1 MiB); getContent rejects a response body, whether declared or
     * actually read, that is larger than this.
     */
    public static final int MAX_DATA_SIZE = 1048576;
    public static final int MAX_UPLOAD_FILE_SIZE = 1048576;

    /**
     * Body returned for status codes of 400 and above; these responses never read the error
     * stream.
     */
    private static final byte[] EMPTY_CONTENT = "".getBytes();

    /**
     * Created eagerly, so the constructor's cookie setup runs at most once, when the class is
     * first used.
     */
    private static final HttpRequestProcessor sInstance = new HttpRequestProcessor();
    /**
     * Proxy URI schemes that make getProxy choose a SOCKS proxy; any other scheme, including the
     * http scheme it supplies itself, gives an HTTP proxy.
     */
    private static final String[] mSocksProxyServerSchemes = new String[]{"socks4", "socks4a", "socks5", "socks5h"};
    /**
     * A cached pool creates threads on demand, so concurrent process calls do not queue behind
     * each other.
     */
    private static ExecutorService sExecutorService = Executors.newCachedThreadPool();

    /**
     * Built lazily by getSslContext and cleared by resetSslContext; while null, HTTPS connections
     * keep their default socket factory.
     */
    private SSLContext mSslContext = null;
    /**
     * Futures still in flight for each uniqueId, so cancel can interrupt them; one id may have
     * several requests running at once.
     */
    private final Map<Integer, Set<Future<HttpResponse>>> mFutures = new HashMap<>();
    /**
     * Cancel flags persist once set; only reuse removes them.
     */
    private final Map<Integer, Boolean> mCancelled = new HashMap<>();

    /**
     * CookieHandler.setDefault is process-wide, so when enabled, cookies are kept across all URL
     * connections in the process, not only this library's.
     */
    private HttpRequestProcessor() {
        if (HttpRequestProcessorPropertiesHolder.getProperties().isCookieManagerAvail())
        {
            setupCookieManager();
        }
    }

    /**
     * Caller headers are applied first so that the per-method code can override Connection, and
     * Content-Type when the caller gave none. Request types are 0 GET, 1 POST, 2 PUT and 3 DELETE;
     * any other value returns UNITY_HTTPLIB_CANNOT_PROCESS_REQUEST_TYPE_ERROR before any network
     * traffic.
     */
    private HttpResponse downloadData(HttpURLConnection connection, HttpRequest request) throws IOException
    {
        for (Map.Entry<String, String> entry: request.mHeaders.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
        switch (request.mRequestType) {
            case 0: { // GET
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Connection", "close");
                break;
            }
            case 1: // POST
            case 2: { // PUT
                if (request.mRequestType == 1) {
                    connection.setRequestMethod("POST");
                } else {
                    connection.setRequestMethod("PUT");
                }
                String requestData;
                // With an empty body and no caller Content-Type, the form-encoded mParamsList is
                // sent. Otherwise mBody is sent, typed text/xml unless the caller set a type. For
                // example, an empty body with a caller Content-Type sends the empty mBody, not the
                // params.
                if (Utils.isEmpty(request.mBody) && !request.mHeaders.containsKey("Content-Type")) {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    requestData = request.mParamsList;
                } else {
                    if (!request.mHeaders.containsKey("Content-Type")) {
                        connection.setRequestProperty("Content-Type", "text/xml");
                    }
                    requestData = request.mBody;
                }
                // Output must be enabled before getOutputStream, or that call throws.
                connection.setDoOutput(true);
                // The fixed length counts the bytes that are written, not the chars.
                byte[] requestBytes = requestData.getBytes();
                // The connection sends this Content-Length and streams without buffering the whole
                // body; writing any other number of bytes makes it fail.
                connection.setFixedLengthStreamingMode(requestBytes.length);
                OutputStream os = null;
                BufferedOutputStream bos = null;
                try
                {
                    os = connection.getOutputStream();
                    bos = new BufferedOutputStream(os);
                    bos.write(requestBytes);
                }
                finally
                {
                    // Closing bos flushes its buffer into os and closes os through it; Utils.close
                    // stops after the first non-null stream.
                    Utils.close(bos, os);
                }
                break;
            }
            case 3: { // DELETE
                connection.setRequestMethod("DELETE");
                connection.setRequestProperty("Connection", "close");
                break;
            }
            default: return new HttpResponse(HttpResponse.UNITY_HTTPLIB_CANNOT_PROCESS_REQUEST_TYPE_ERROR);
        }

        // For GET and DELETE, this call is what connects and sends, so network exceptions surface
        // here and reach process_via_future.
        int responseCode = connection.getResponseCode();

        // Error statuses are returned without reading a body, because getInputStream throws for
        // them.
        if (responseCode >= 400) {
            return new HttpResponse(responseCode, EMPTY_CONTENT);
        }

        byte[] content = getContent(connection);
        // null from getContent means the body exceeded MAX_DATA_SIZE.
        if (content == null) {
            return new HttpResponse(HttpResponse.UNITY_HTTPLIB_CONTENT_TOO_BIG);
        }

        String contentType = connection.getContentType();
        // Other success statuses, such as 204, keep their body but drop the content type; only 200
        // carries it.
        if (HttpURLConnection.HTTP_OK != responseCode) {
            return new HttpResponse(responseCode, content);
        }

        //return received data as a response
        return new HttpResponse(responseCode, contentType, content);
    }
    /**
     * Returns the whole body as a byte array, or null after disconnecting if it exceeds
     * MAX_DATA_SIZE. The Content-Length check rejects a declared oversize early; when the length
     * is unknown, getContentLength is -1 and only copyNoMoreThan catches it. For example, a
     * 1048577-byte chunked body is read up to the limit, and then null is returned.
     */
    private byte[] getContent(HttpURLConnection connection) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        BufferedInputStream bis = null;
        try {
            is = connection.getInputStream();
            bis = new BufferedInputStream(is);
            os = new ByteArrayOutputStream();
            if (connection.getContentLength() > MAX_DATA_SIZE) {
                connection.disconnect();
                return null;
            }
            if (!Utils.copyNoMoreThan(bis, os, MAX_DATA_SIZE)) {
                connection.disconnect();
                return null;
            } else {
                return ((ByteArrayOutputStream) os).toByteArray();
            }
        } finally {
            // The ByteArrayOutputStream holds no resource; closing bis also closes is, so is is
            // skipped.
            Utils.close(os);
            Utils.close(bis, is);
        }
    }

    public static HttpRequestProcessor getInstance()
    {
        return sInstance;
    }

    /**
     * Builds a TLS context that trusts only the single X.509 certificate read from the configured
     * cert file. With no cert file, or on any failure (which is logged), null is returned and
     * mSslContext stays null, so the next HTTPS request tries again.
     */
    private SSLContext getSslContext() {
        if (mSslContext == null) {
            InputStream certFile = null;
            BufferedInputStream bis = null;
            try {
                certFile = HttpRequestProcessorPropertiesHolder.getProperties().getCertFile();
                if (certFile == null) {
                    return null;
                }
                // Load CAs from an InputStream
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                bis = new BufferedInputStream(certFile);
                Certificate ca;
                try {
                    ca = cf.generateCertificate(bis);
                } finally {
                    Utils.close(bis);
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // A KeyStore must be loaded before entries can be added; load(null, null) creates
                // it empty.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate; null for the random source selects
                // the default one.
                sslContext.init(null, tmf.getTrustManagers(), null);
                mSslContext = sslContext;
            } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException
                    | CertificateException | IOException e) {
                Log.e(TAG, "Exception occurred: " + e.getMessage());
            } finally {
                // Also closes the raw stream when the failure happens before bis is created.
                Utils.close(certFile);
            }
        }
        return mSslContext;
    }
    /**
     * An id with no entry counts as not cancelled; callers hold the instance lock.
     */
    private boolean isCancelled(int uniqueId) {
        Boolean cancelled = mCancelled.get(uniqueId);
        return cancelled != null && cancelled;
    }

    @TargetApi(9)
    private static void setupCookieManager() {
        CookieHandler.setDefault(new CookieManager());
    }

    /**
     * The flag is set before interrupting, so a process call that has not yet submitted also
     * returns 5001. future.cancel(true) interrupts the worker, and the waiting process call gets
     * CancellationException, which also maps to 5001.
     */
    public void cancel(int uniqueId) {
        synchronized (this) {
            mCancelled.put(uniqueId, true);
            if (mFutures.get(uniqueId) != null) {
                for (Future<HttpResponse> future: mFutures.get(uniqueId)) {
                    future.cancel(true);
                }
            }
        }
    }
    Proxy getProxy(HttpRequest request)
    {
        if (!Utils.isEmpty(request.mHttpProxyServer))
        {
            try {
                URI proxyUri = new URI(request.mHttpProxyServer);
                if (Utils.isEmpty(proxyUri.getScheme())) {
                    proxyUri = new URI("http://" + request.mHttpProxyServer);
                }
                InetSocketAddress address = new InetSocketAddress(proxyUri.getHost(), request.mHttpProxyPort);
                String scheme = proxyUri.getScheme();
                if (Arrays.asList(mSocksProxyServerSchemes).contains(scheme))
                {
                    return new Proxy(Proxy.Type.SOCKS, address);
                }
                else
                {
                    return new Proxy(Proxy.Type.HTTP, address);
                }
            }
            catch (URISyntaxException e) {
                Log.e(TAG, "Exception occurred: " + e.getMessage());
                return Proxy.NO_PROXY;
            }
        }
        return Proxy.NO_PROXY;
    }

    /**
     * Blocks the caller until the pooled request finishes. The cancel check and the registration
     * of the future share one locked block, so cancel either sees the future or this check sees
     * the flag. After completion, the flag is checked again, so a cancel that came too late to
     * interrupt still yields 5001.
     */
    public HttpResponse process(int uniqueId, HttpRequest request) {
        Future<HttpResponse> future;
        synchronized (this) {
            if (isCancelled(uniqueId)) {
                return new HttpResponse(5001); // canceled
            }
            future = sExecutorService.submit(new HttpResponseCallable(this, request));
            if (mFutures.get(uniqueId) == null) {
                mFutures.put(uniqueId, new HashSet<Future<HttpResponse>>());
            }
            mFutures.get(uniqueId).add(future);
        }
        try {
            HttpResponse result = future.get();
            synchronized (this) {
                if (isCancelled(uniqueId)) {
                    return new HttpResponse(5001); // canceled
                }
            }
            return result;
        } catch (InterruptedException e) {
            Log.e(TAG, "Exception occurred: " + e.getMessage());
            return new HttpResponse(5001); // canceled
        } catch (CancellationException e) {
            Log.e(TAG, "Exception occurred: " + e.getMessage());
            return new HttpResponse(5001); // canceled
        } catch (ExecutionException e) {
            Log.e(TAG, "Exception occurred: " + e.getMessage());
            // ExecutionException wraps anything process_via_future did not catch itself, such as
            // runtime exceptions.
            return new HttpResponse(HttpResponse.CAUGHT_UNEXPECTED_ERROR);
        } finally {
            synchronized (this) {
                // The future is always removed here; the id's set stays in the map even when it
                // becomes empty.
                mFutures.get(uniqueId).remove(future);
            }
        }
    }

    /**
     * Runs on a pool thread. The connection is opened through the chosen proxy and wrapped by
     * Firebase Performance instrumentation. Exceptions map to library codes, with specific
     * IOException subclasses caught before IOException itself.
     */
    public HttpResponse process_via_future(HttpRequest request)
    {
        try
        {
            URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(request.mUrl).openConnection(getProxy(request)));
            // URLs whose scheme does not produce an HTTP connection, such as file:, are rejected
            // here.
            if (!(urlConnection instanceof HttpURLConnection))
            {
                return new HttpResponse(HttpResponse.UNITY_HTTPLIB_NOT_AN_HTTP_URLCONNECTION_ERROR);
            }

            HttpURLConnection connection = (HttpURLConnection)urlConnection;
            connection.setConnectTimeout(request.mConnectionTimeout);
            connection.setReadTimeout(request.mReadTimeout);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", request.mUserAgent);

            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection sUrlConnection = (HttpsURLConnection) connection;
                SSLContext sslContext = getSslContext();
                // Without a custom context, the connection keeps its default trust settings.
                if (sslContext != null) {
                    sUrlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                }
            }
            return downloadData(connection, request);
        } catch (UnknownHostException e) {
            return new HttpResponse(HttpResponse.UNITY_HTTPLIB_UNKNOWN_HOST_ERROR);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Exception occurred: " + e.getMessage());
            return new HttpResponse(HttpResponse.UNITY_HTTPLIB_MALFORMED_URL_ERROR);
        } catch (SSLHandshakeException e) {
            Log.e(TAG, "Exception occurred: " + e.getMessage());
            return new HttpResponse(HttpResponse.ERROR_SSL_HANDSHAKE);
        } catch (SSLPeerUnverifiedException e) {
            Log.e(TAG, "Exception occurred: " + e.getMessage());
            return new HttpResponse(HttpResponse.ERROR_SSL_HANDSHAKE);
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "Exception occurred: " + e.getMessage());
            return new HttpResponse(HttpResponse.UNITY_HTTPLIB_NETWORK_TIMEOUT_ERROR);
        } catch (EOFException e) {
            Log.e(TAG, "EOFException occurred: " + e.getMessage());
            return new HttpResponse(HttpResponse.ERROR_MALFORMED_RESPONSE);
        } catch (ConnectException e) {
            Log.e(TAG, "ConnectException occurred: " + e.getMessage());
            return new HttpResponse(HttpResponse.ERROR_CONNECT);
        } catch (IOException e) {
            Log.e(TAG, "IOException occurred: " + e.getMessage());
            String message = e.getMessage();
            // A hostname-verification failure can arrive as a plain IOException whose message
            // matches this pattern; it is reported as an SSL error rather than a connect error.
            if (message != null && Pattern.matches("^Hostname '.*' was not verified$", message)) {
                return new HttpResponse(HttpResponse.ERROR_SSL_HANDSHAKE);
            }

            return new HttpResponse(HttpResponse.ERROR_CONNECT);
        }
    }
    /**
     * The next HTTPS request rebuilds the context from the current cert file.
     */
    void resetSslContext() {
        mSslContext = null;
    }

    /**
     * Clearing the flag lets the id run requests again; running futures are not touched.
     */
    public void reuse(int uniqueId) {
        synchronized (this) {
            mCancelled.remove(uniqueId);
        }
    }
}
