/*
 * Holds the future of an asynchronous RPC in a per-thread slot so the calling thread can later
 * poll, wait for or wrap it. setFuture must run on the same thread first; isDone, getResponse and
 * getFuture each throw SofaRpcException when the slot is empty. getResponse converts the raw
 * result through the shared converter and returns the application value or the not-done marker.
 */
package com.alipay.sofa.rpc.api.future;

import com.alipay.remoting.exception.RemotingException;
import com.alipay.remoting.rpc.RpcResponseFuture;
import com.alipay.remoting.rpc.exception.InvokeTimeoutException;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.log.LogCodes;
import com.taobao.remoting.ResponseFuture;

import java.util.concurrent.Future;

public class SofaResponseFuture {

    public static class SofaResponseConverter {

        public SofaResponse convert(Object response) {
            return (SofaResponse) response;
        }

    }

    /**
     * Shared by every thread; reassigning it changes how getResponse turns each raw result into a
     * SofaResponse.
     */
    public static SofaResponseConverter converter = new SofaResponseConverter();

    /**
     * keep one future for each thread!
     */
    public static final ThreadLocal<RpcResponseFuture> future = new ThreadLocal<RpcResponseFuture>();

    /**
     * 返回异步超时未返回时的特殊值
     */
    @Deprecated
    public final static Object ASYN_NOT_DONE = ResponseFuture.ASYN_NOT_DONE;

    public static void setFuture(RpcResponseFuture _future) {
        future.set(_future);
    }

    public static boolean isDone() throws SofaRpcException {
        if (null == future.get()) {
            throw new SofaRpcException(LogCodes.getLog("02401",
                Thread.currentThread()));
        }
        return future.get().isDone();
    }

    public static Object getResponse(long timeout, boolean clear) throws SofaRpcException, InterruptedException {
        if (null == future.get()) {
            throw new SofaRpcException(LogCodes.getLog("02401",
                Thread.currentThread()));
        }

        try {
            Object tmp = null;

            // A negative timeout waits without limit; otherwise it is milliseconds, narrowed to
            // int.
            if (timeout < 0) {
                tmp = future.get().get();
            } else {
                tmp = future.get().get((int) timeout);
            }

            // Not done yet: the future stays on the thread, so a later call can wait for it again.
            if (ASYN_NOT_DONE == tmp) {
                return ASYN_NOT_DONE;
            }

            // Clearing happens before the error check, so a failed response still empties the slot
            // when clear is true.
            if (clear) {
                future.remove();
            }

            SofaResponse sofaResp = converter.convert(tmp);
            if (sofaResp.isError()) {
                throw new SofaRpcException(sofaResp.getErrorMsg());
            }

            return sofaResp.getAppResponse();
        } catch (InvokeTimeoutException ex) {
            // 这个超时才是真的响应超时，上面超时会因为是异步，所以认为是非阻塞
            if (!future.get().isDone()) {
                return ASYN_NOT_DONE;
            }
            throw new SofaRpcException(ex.getMessage(), ex);
        } catch (RemotingException ex) {
            throw new SofaRpcException(ex.getMessage(), ex);
        }
    }

    /**
     * get current thread {@link RpcResponseFuture} object wrapped as a {@link Future}
     */
    public static Future getFuture() throws SofaRpcException {
        return getFuture(false);
    }

    public static Future getFuture(boolean clear) throws SofaRpcException {
        if (null == future.get()) {
            throw new SofaRpcException(LogCodes.getLog("02401",
                Thread.currentThread()));
        }

        // The wrapper is built before clearing, so it keeps the future even though the slot is
        // then set to null and later calls on this thread throw.
        Future ret = new RpcResponseFutureImpl(future.get());

        if (clear) {
            setFuture(null);
        }

        return ret;
    }

}
