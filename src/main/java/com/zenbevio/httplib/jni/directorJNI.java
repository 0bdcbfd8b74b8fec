/*
 * Declares the JNI entry points of the SWIG-generated C++ HTTP services and the static upcalls
 * that native code makes into Java. Proxy calls pass the C++ object pointer as a long together
 * with the Java proxy, and strings travel as byte arrays. Services_Initialize hands two director
 * objects to native code. When C++ invokes a virtual method on a director, it calls the matching
 * SwigDirector_ method here, which forwards to the Java object's override. The SwigExplicit
 * variants call the C++ base implementation instead of dispatching back to Java, which keeps an
 * override that calls super from looping.
 */
package com.zenbevio.httplib.jni;

/**
 * The SWIG proxy of the native HTTP library: the natives that the wrappers call, and the upcalls
 * through which native code reaches the Java overrides.
 */
public class directorJNI {
  public final static native long new_Services();
  /**
   * Each object argument arrives twice, as its C++ pointer and as the Java proxy holding it.
   */
  public final static native void Services_Initialize(long jarg1, IHttpUrl jarg1_, long jarg2, IHttpRequestProcessor jarg2_);

  public final static native long new_IHttpUrl();
  public final static native void delete_IHttpUrl(long jarg1);
  public final static native byte[] IHttpUrl_urlEncode(long jarg1, IHttpUrl jarg1_, byte[] jarg2);
  public final static native byte[] IHttpUrl_urlEncodeSwigExplicitIHttpUrl(long jarg1, IHttpUrl jarg1_, byte[] jarg2);
  public final static native byte[] IHttpUrl_urlDecode(long jarg1, IHttpUrl jarg1_, byte[] jarg2);
  public final static native byte[] IHttpUrl_urlDecodeSwigExplicitIHttpUrl(long jarg1, IHttpUrl jarg1_, byte[] jarg2);
  /**
   * Binds a Java object to its C++ director. mem_own says whether Java owns the C++ memory, and
   * weak_global whether native code keeps a weak rather than a strong global reference.
   */
  public final static native void IHttpUrl_director_connect(IHttpUrl obj, long cptr, boolean mem_own, boolean weak_global);
  /**
   * Moves ownership of the C++ object between Java and native code according to take_or_release.
   */
  public final static native void IHttpUrl_change_ownership(IHttpUrl obj, long cptr, boolean take_or_release);

  public final static native long new_IHttpRequestProcessor();
  public final static native void delete_IHttpRequestProcessor(long jarg1);
  /**
   * The int[] and byte[][] parameters are arrays, so values the Java side writes into their
   * elements are visible to native code after the call returns.
   */
  public final static native int IHttpRequestProcessor_process(long jarg1, IHttpRequestProcessor jarg1_, int jarg2, byte[] jarg3, byte[] jarg4, int jarg5, byte[] jarg6, byte[] jarg7, int jarg8, byte[] jarg9, int jarg10, int[] jarg11, byte[][] jarg12, byte[][] jarg13);
  public final static native int IHttpRequestProcessor_processSwigExplicitIHttpRequestProcessor(long jarg1, IHttpRequestProcessor jarg1_, int jarg2, byte[] jarg3, byte[] jarg4, int jarg5, byte[] jarg6, byte[] jarg7, int jarg8, byte[] jarg9, int jarg10, int[] jarg11, byte[][] jarg12, byte[][] jarg13);
  public final static native boolean IHttpRequestProcessor_setHeader(long jarg1, IHttpRequestProcessor jarg1_, int jarg2, byte[] jarg3, byte[] jarg4);
  public final static native boolean IHttpRequestProcessor_setHeaderSwigExplicitIHttpRequestProcessor(long jarg1, IHttpRequestProcessor jarg1_, int jarg2, byte[] jarg3, byte[] jarg4);
  public final static native boolean IHttpRequestProcessor_reuse(long jarg1, IHttpRequestProcessor jarg1_, int jarg2);
  public final static native boolean IHttpRequestProcessor_reuseSwigExplicitIHttpRequestProcessor(long jarg1, IHttpRequestProcessor jarg1_, int jarg2);
  public final static native int IHttpRequestProcessor_makeHeaderContainer(long jarg1, IHttpRequestProcessor jarg1_);
  public final static native int IHttpRequestProcessor_makeHeaderContainerSwigExplicitIHttpRequestProcessor(long jarg1, IHttpRequestProcessor jarg1_);
  public final static native boolean IHttpRequestProcessor_cancel(long jarg1, IHttpRequestProcessor jarg1_, int jarg2);
  public final static native boolean IHttpRequestProcessor_cancelSwigExplicitIHttpRequestProcessor(long jarg1, IHttpRequestProcessor jarg1_, int jarg2);
  public final static native void IHttpRequestProcessor_director_connect(IHttpRequestProcessor obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void IHttpRequestProcessor_change_ownership(IHttpRequestProcessor obj, long cptr, boolean take_or_release);

  /**
   * Native code calls this with the Java director as jself; the bytes go to the Java override, and
   * its result returns to native code.
   */
  public static byte[] SwigDirector_IHttpUrl_urlEncode(IHttpUrl jself, byte[] request) {
    return jself.urlEncode(request);
  }
  public static byte[] SwigDirector_IHttpUrl_urlDecode(IHttpUrl jself, byte[] request) {
    return jself.urlDecode(request);
  }
  /**
   * Forwards every argument unchanged, including the output arrays, so the override fills the same
   * arrays native code passed in.
   */
  public static int SwigDirector_IHttpRequestProcessor_process(IHttpRequestProcessor jself, int uniqueId, byte[] url, byte[] paramsList, int requestType, byte[] body, byte[] httpProxyServer, int httpProxyPort, byte[] userAgent, int headerContainerId, int[] responseCode, byte[][] contentType, byte[][] content) {
    return jself.process(uniqueId, url, paramsList, requestType, body, httpProxyServer, httpProxyPort, userAgent, headerContainerId, responseCode, contentType, content);
  }
  public static boolean SwigDirector_IHttpRequestProcessor_setHeader(IHttpRequestProcessor jself, int headerContainerId, byte[] headerName, byte[] headerValue) {
    return jself.setHeader(headerContainerId, headerName, headerValue);
  }
  public static boolean SwigDirector_IHttpRequestProcessor_reuse(IHttpRequestProcessor jself, int uniqueId) {
    return jself.reuse(uniqueId);
  }
  public static int SwigDirector_IHttpRequestProcessor_makeHeaderContainer(IHttpRequestProcessor jself) {
    return jself.makeHeaderContainer();
  }
  public static boolean SwigDirector_IHttpRequestProcessor_cancel(IHttpRequestProcessor jself, int uniqueId) {
    return jself.cancel(uniqueId);
  }
}
