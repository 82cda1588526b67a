/* Stand-in for the outside bolt remoting library (not served by any registry): the result of invokeWithFuture. */
package com.alipay.remoting.rpc;

import com.alipay.remoting.exception.RemotingException;

/**
 * get throws InvokeTimeoutException when the call's own timeout expired, or when get(int) waited
 * its time without a response (then isDone() stays false); RemotingException for server errors and
 * closed connections.
 */
public class RpcResponseFuture {

    private final InvokeFuture future;

    RpcResponseFuture(InvokeFuture future) {
        this.future = future;
    }

    public boolean isDone() {
        return future.isDone();
    }

    /** Waits until the response (or the call's timeout) arrives. */
    public Object get() throws RemotingException, InterruptedException {
        return future.get(-1);
    }

    public Object get(int timeoutMillis) throws RemotingException, InterruptedException {
        return future.get(timeoutMillis);
    }
}
