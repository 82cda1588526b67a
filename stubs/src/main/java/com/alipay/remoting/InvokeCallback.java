/* Stand-in for the outside bolt remoting library (not served by any registry): callback of an invokeWithCallback call. */
package com.alipay.remoting;

import java.util.concurrent.Executor;

public interface InvokeCallback {

    void onResponse(Object result);

    /** Timeout (InvokeTimeoutException), server error, codec error or closed connection. */
    void onException(Throwable e);

    /** Where the callback runs; null means a shared pool of the transport. */
    Executor getExecutor();
}
