/* Stand-in for the outside bolt remoting library (not served by any registry): a processor that answers itself when its executor rejects a request. */
package com.alipay.remoting.rpc.tr.protocol;

public interface TrCustomProcessor<T> {

    /** Called when the processor's executor rejects the request; the returned object is the response. */
    Object onRejectedExecutionException(T appRequest);
}
