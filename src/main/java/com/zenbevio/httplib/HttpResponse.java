/*
 * Holds the result of one request: a library error code, an HTTP status, a content type and a
 * body. The single-argument constructor is for failures before any status, giving status 0 and a
 * null body. The other constructors carry a status and derive the error code from it.
 */
package com.zenbevio.httplib;

public class HttpResponse
{
    /**
     * Nonzero when the library failed the request; HttpRequestProcessor also uses 5001 for a
     * cancelled request.
     */
    public final int mErrorCode;
    public final int mResponseCode;
    public final String mContentType;
    public final byte[] mContent;

    public static final int UNITY_HTTPLIB_NO_ERROR                              = 0;
    public static final int UNITY_HTTPLIB_MALFORMED_URL_ERROR                   = 10011;
    public static final int UNITY_HTTPLIB_NOT_AN_HTTP_URLCONNECTION_ERROR       = 10003;
    public static final int UNITY_HTTPLIB_UNKNOWN_HOST_ERROR                    = 10006;
    public static final int UNITY_HTTPLIB_NETWORK_TIMEOUT_ERROR                 = 10028;
    public static final int UNITY_HTTPLIB_CONTENT_TOO_BIG                       = 10005;
    public static final int UNITY_HTTPLIB_CANNOT_PROCESS_REQUEST_TYPE_ERROR     = 10001;
    public static final int CAUGHT_UNEXPECTED_ERROR                             = 10050;
    public static final int ERROR_SSL_HANDSHAKE                                 = 10077;
    public static final int ERROR_MALFORMED_RESPONSE                            = 10012;
    public static final int ERROR_CONNECT                                       = 10100;

    public HttpResponse(int errorCode)
    {
        mErrorCode = errorCode;
        mResponseCode = 0;
        mContentType = null;
        mContent = null;
    }

    public HttpResponse(int responseCode, byte[] content)
    {
        mErrorCode = getErrorFromResponseCode(responseCode);
        mResponseCode = responseCode;
        mContentType = null;
        mContent = content;
    }

    public HttpResponse(int responseCode, String contentType, byte[] content)
    {
        mErrorCode =  getErrorFromResponseCode(responseCode);
        mResponseCode = responseCode;
        mContentType = contentType;
        mContent = content;
    }

    /**
     * Every status maps to UNITY_HTTPLIB_NO_ERROR, so HTTP failures show up only in mResponseCode.
     */
    private static int getErrorFromResponseCode(int responseCode) {
        return UNITY_HTTPLIB_NO_ERROR;
    }

    /**
     * Returns an empty array instead of null when there is no type, encoded with the platform
     * default charset.
     */
    public byte[] getContentType() {
        return Utils.isEmpty(mContentType) ? new byte[0] : mContentType.getBytes();
    }
}
