/*
 * Wraps one request as a Callable so HttpRequestProcessor.process can run it on its pool; call
 * delegates to process_via_future on the given processor.
 */
package com.zenbevio.httplib;

import java.util.concurrent.Callable;

public class HttpResponseCallable implements Callable<HttpResponse>
{
    private HttpRequestProcessor mProcessor;
    private HttpRequest          mRequest;

    @Override
    public HttpResponse call() throws Exception
    {
        return mProcessor.process_via_future(mRequest);
    }

    public HttpResponseCallable(HttpRequestProcessor processor, HttpRequest request)
    {
        mProcessor = processor;
        mRequest = request;
    }
}
