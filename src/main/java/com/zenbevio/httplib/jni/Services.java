/*
 * Hands a URL wrapper and a request processor to the native services setup, passing each object's
 * native address together with the Java object itself.
 */
package com.zenbevio.httplib.jni;

public class Services {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected Services(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Services obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        // The native destructor cannot be reached from Java, so an instance that owns its object
        // throws here instead of freeing it.
        throw new UnsupportedOperationException("C++ destructor does not have public access");
      }
      swigCPtr = 0;
    }
  }

  public static void Initialize(IHttpUrl url, IHttpRequestProcessor processor) {
    directorJNI.Services_Initialize(IHttpUrl.getCPtr(url), url, IHttpRequestProcessor.getCPtr(processor), processor);
  }

  public Services() {
    this(directorJNI.new_Services(), true);
  }

}
