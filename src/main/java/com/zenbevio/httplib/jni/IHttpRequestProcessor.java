package com.zenbevio.httplib.jni;

/**
 * Java side of a director class: subclasses override methods and native code calls back into them
 * through this object.
 */
public class IHttpRequestProcessor {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected IHttpRequestProcessor(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(IHttpRequestProcessor obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Idempotent: frees the native object only when this side owns it, then clears the pointer so
   * later calls and finalize do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        directorJNI.delete_IHttpRequestProcessor(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public int process(int verb, byte[] url, byte[] host, int port, byte[] path, byte[] uri, int contentLength, byte[] body, int bodyLen, int[] responseCode, byte[][] resHeaderKeys, byte[][] resHeaderValues) {
    // An exact-class check picks the plain native call; a subclass routes to the explicit base
    // version so a super call from an override does not loop back into Java.
    if (getClass() == IHttpRequestProcessor.class) return directorJNI.IHttpRequestProcessor_process(swigCPtr, this, verb, url, host, port, path, uri, contentLength, body, bodyLen, responseCode, resHeaderKeys, resHeaderValues); else return directorJNI.IHttpRequestProcessor_processSwigExplicitIHttpRequestProcessor(swigCPtr, this, verb, url, host, port, path, uri, contentLength, body, bodyLen, responseCode, resHeaderKeys, resHeaderValues);
  }

  public IHttpRequestProcessor() {
    this(directorJNI.new_IHttpRequestProcessor(), true);
    // Links the new native object to this Java object so native code can dispatch overridden
    // methods back here.
    directorJNI.IHttpRequestProcessor_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public boolean setHeader(int requestID, byte[] key, byte[] value) {
    if (getClass() == IHttpRequestProcessor.class) return directorJNI.IHttpRequestProcessor_setHeader(swigCPtr, this, requestID, key, value); else return directorJNI.IHttpRequestProcessor_setHeaderSwigExplicitIHttpRequestProcessor(swigCPtr, this, requestID, key, value);
  }

  public boolean reuse(int requestID) {
    if (getClass() == IHttpRequestProcessor.class) return directorJNI.IHttpRequestProcessor_reuse(swigCPtr, this, requestID); else return directorJNI.IHttpRequestProcessor_reuseSwigExplicitIHttpRequestProcessor(swigCPtr, this, requestID);
  }

  public int makeHeaderContainer() {
    if (getClass() == IHttpRequestProcessor.class) return directorJNI.IHttpRequestProcessor_makeHeaderContainer(swigCPtr, this); else return directorJNI.IHttpRequestProcessor_makeHeaderContainerSwigExplicitIHttpRequestProcessor(swigCPtr, this);
  }

  public boolean cancel(int requestID) {
    if (getClass() == IHttpRequestProcessor.class) return directorJNI.IHttpRequestProcessor_cancel(swigCPtr, this, requestID); else return directorJNI.IHttpRequestProcessor_cancelSwigExplicitIHttpRequestProcessor(swigCPtr, this, requestID);
  }

  /**
   * Native side is tearing down; drop ownership first so delete only clears the pointer and does
   * not free it twice.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * After this the native side owns the object and delete will not free it.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    directorJNI.IHttpRequestProcessor_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    directorJNI.IHttpRequestProcessor_change_ownership(this, swigCPtr, true);
  }

}
