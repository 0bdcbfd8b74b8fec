/*
 * Wraps a native URL encoder and decoder that Java can call directly or subclass, so the native
 * side can use Java overrides of urlEncode and urlDecode. It uses the same scheme as the request
 * processor wrapper: a native address plus an ownership flag, with each call routed through
 * directorJNI.
 */
package com.zenbevio.httplib.jni;

public class IHttpUrl {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected IHttpUrl(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(IHttpUrl obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Frees native memory only when this wrapper owns it; the address is cleared in both cases.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        directorJNI.delete_IHttpUrl(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public IHttpUrl() {
    this(directorJNI.new_IHttpUrl(), true);
    directorJNI.IHttpUrl_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public byte[] urlEncode(byte[] request) {
    // A plain instance takes the native virtual call; any subclass takes the explicit base entry.
    if (getClass() == IHttpUrl.class) return directorJNI.IHttpUrl_urlEncode(swigCPtr, this, request); else return directorJNI.IHttpUrl_urlEncodeSwigExplicitIHttpUrl(swigCPtr, this, request);
  }

  public byte[] urlDecode(byte[] request) {
    if (getClass() == IHttpUrl.class) return directorJNI.IHttpUrl_urlDecode(swigCPtr, this, request); else return directorJNI.IHttpUrl_urlDecodeSwigExplicitIHttpUrl(swigCPtr, this, request);
  }

  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    directorJNI.IHttpUrl_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    directorJNI.IHttpUrl_change_ownership(this, swigCPtr, true);
  }

}
