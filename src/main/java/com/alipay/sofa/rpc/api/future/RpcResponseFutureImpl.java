/*
 * Adapts a Bolt RpcResponseFuture to java.util.concurrent.Future. Both get methods funnel into
 * getResponse, which waits on the wrapped future, unwraps the SofaResponse into the application
 * result and maps remoting failures onto Future's exception types. Cancellation is unsupported:
 * cancel throws and isCancelled always reports false.
 */
package com.alipay.sofa.rpc.api.future;

import com.alipay.remoting.exception.RemotingException;
import com.alipay.remoting.rpc.RpcResponseFuture;
import com.alipay.remoting.rpc.exception.InvokeTimeoutException;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.taobao.remoting.ResponseFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RpcResponseFutureImpl<V> implements Future<V> {

    private RpcResponseFuture responseFuture; // 底层网络框架 SOFA Bolt remoting 的 RPC request 对应的 responseFuture

    /**
     * The wrapped future is required; rejecting null here lets every later call use it without a
     * check.
     */
    public RpcResponseFutureImpl(RpcResponseFuture _responseFuture) {
        if (_responseFuture == null)
            throw new NullPointerException();
        responseFuture = _responseFuture;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        throw new UnsupportedOperationException("unsupported cancel method");
    }

    @Override
    public boolean isCancelled() {
        //unsupported,always return false!
        return false;
    }

    @Override
    public boolean isDone() {
        return responseFuture.isDone();
    }

    /**
     * A negative timeout means an unlimited wait; otherwise it is milliseconds narrowed to int. A
     * timeout becomes TimeoutException, and an error response or other RemotingException becomes
     * ExecutionException.
     */
    private Object getResponse(long timeout) throws InterruptedException, ExecutionException, TimeoutException {
        SofaResponse sofaResp = null;
        try {
            Object tmp = null;

            if (timeout < 0){
                tmp = responseFuture.get();
            } else {
                tmp = responseFuture.get((int)timeout);
            }

            // The not-done marker means the wait ran out before the response came.
            if (ResponseFuture.ASYN_NOT_DONE == tmp) {
                throw new TimeoutException();
            }
            sofaResp = (SofaResponse) tmp;

            if (sofaResp.isError()) {
                // The cause is null, so only the response's error message reaches the caller.
                throw new ExecutionException(sofaResp.getErrorMsg(), null);
            }

            return sofaResp.getAppResponse();
        } catch (InvokeTimeoutException e) {
            // 这个超时才是真的响应超时，上面超时会因为是异步，所以认为是非阻塞
            throw new TimeoutException(e.getMessage());
        } catch (RemotingException e) {
            throw new ExecutionException(e.getMessage(), e);
        }
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        try {
            // Passing -1 selects the unlimited wait; Future.get() cannot declare TimeoutException,
            // so any timeout still reported is rewrapped as ExecutionException.
            return (V) getResponse(-1);
        } catch (TimeoutException ex) {
            throw new ExecutionException(ex);
        }
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        long realTimeOut = timeout;
        // Only milliseconds and seconds are accepted; for example 3 SECONDS becomes 3000 ms, while
        // MINUTES or MICROSECONDS throw. A negative timeout reaches the unlimited wait in
        // getResponse.
        switch (unit) {
            case MILLISECONDS:
                break;
            case SECONDS:
                realTimeOut = timeout * 1000;
                break;
            default:
                throw new UnsupportedOperationException("unsupported TimeUnit(only support MILLISECONDS and SECONDS)");
        }
        return (V) getResponse(realTimeOut);
    }
}
