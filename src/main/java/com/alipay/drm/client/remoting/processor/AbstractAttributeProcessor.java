/*
 * Base for the synchronous attribute get and set processors. Subclasses put their logic in
 * doHandleRequest, and handleRequest wraps it so that any exception is logged with the request and
 * rethrown as a RuntimeException.
 */
package com.alipay.drm.client.remoting.processor;

import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.util.PoolUtil;
import com.alipay.remoting.BizContext;
import com.alipay.remoting.rpc.protocol.SyncUserProcessor;

import java.util.concurrent.Executor;

public abstract class AbstractAttributeProcessor<T> extends SyncUserProcessor<T> {

    /**
     * Package-private so subclasses can return it from getExecutor; each instance asks PoolUtil
     * for the pool under this name.
     */
    Executor executor = PoolUtil.getInstance().getExecutor("ATTRIBUTE_GET_SET_THREAD");


    @Override
    public Object handleRequest(BizContext bizCtx, T request) throws Exception {
        try {
            return doHandleRequest(bizCtx, request);
        } catch (Exception e) {
            DrmLogger.log_monitor.error("[attribute] Handle attribute request exception：" + request, e);
            throw new RuntimeException(e);
        }
    }

    abstract Object doHandleRequest(BizContext bizCtx, T request) throws Exception;
}
