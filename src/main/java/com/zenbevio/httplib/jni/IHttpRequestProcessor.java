/*
 * Wraps a native HTTP request processor so Java can call it or subclass it, letting the native
 * side call back into Java overrides. Each instance keeps a native address and a flag saying
 * whether Java must free that object. The no-argument constructor creates the native object and
 * then connects this Java object to it. Every public operation goes through directorJNI, using the
 * native virtual call for a plain instance and the base-class entry for a subclass.
 */
package com.zenbevio.httplib.jni;

public class IHttpRequestProcessor {
  /**
   * Native object address; delete sets it to zero.
   */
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
   * Calls the native destructor only while this wrapper owns the object, and zeroes the address
   * either way, so repeat calls and the later finalize do nothing.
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

  public int process(int uniqueId, byte[] url, byte[] paramsList, int requestType, byte[] body, byte[] httpProxyServer, int httpProxyPort, byte[] userAgent, int headerContainerId, int[] responseCode, byte[][] contentType, byte[][] content) {
    // The exact class test, rather than instanceof, sends every subclass down the explicit path,
    // so a subclass method that calls super reaches the base behaviour.
    if (getClass() == IHttpRequestProcessor.class) return directorJNI.IHttpRequestProcessor_process(swigCPtr, this, uniqueId, url, paramsList, requestType, body, httpProxyServer, httpProxyPort, userAgent, headerContainerId, responseCode, contentType, content); else return directorJNI.IHttpRequestProcessor_processSwigExplicitIHttpRequestProcessor(swigCPtr, this, uniqueId, url, paramsList, requestType, body, httpProxyServer, httpProxyPort, userAgent, headerContainerId, responseCode, contentType, content);
  }

  public IHttpRequestProcessor() {
    this(directorJNI.new_IHttpRequestProcessor(), true);
    // Connecting needs the native address, so it can only run after this() has created the object.
    directorJNI.IHttpRequestProcessor_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public boolean setHeader(int headerContainerId, byte[] headerName, byte[] headerValue) {
    if (getClass() == IHttpRequestProcessor.class) return directorJNI.IHttpRequestProcessor_setHeader(swigCPtr, this, headerContainerId, headerName, headerValue); else return directorJNI.IHttpRequestProcessor_setHeaderSwigExplicitIHttpRequestProcessor(swigCPtr, this, headerContainerId, headerName, headerValue);
  }

  public boolean reuse(int uniqueId) {
    if (getClass() == IHttpRequestProcessor.class) return directorJNI.IHttpRequestProcessor_reuse(swigCPtr, this, uniqueId); else return directorJNI.IHttpRequestProcessor_reuseSwigExplicitIHttpRequestProcessor(swigCPtr, this, uniqueId);
  }

  public int makeHeaderContainer() {
    if (getClass() == IHttpRequestProcessor.class) return directorJNI.IHttpRequestProcessor_makeHeaderContainer(swigCPtr, this); else return directorJNI.IHttpRequestProcessor_makeHeaderContainerSwigExplicitIHttpRequestProcessor(swigCPtr, this);
  }

  public boolean cancel(int uniqueId) {
    if (getClass() == IHttpRequestProcessor.class) return directorJNI.IHttpRequestProcessor_cancel(swigCPtr, this, uniqueId); else return directorJNI.IHttpRequestProcessor_cancelSwigExplicitIHttpRequestProcessor(swigCPtr, this, uniqueId);
  }

  protected void swigDirectorDisconnect() {
    // Dropping ownership first means delete only zeroes the address and does not free the native
    // object.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    directorJNI.IHttpRequestProcessor_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    directorJNI.IHttpRequestProcessor_change_ownership(this, swigCPtr, true);
  }

}
