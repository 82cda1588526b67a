/*
 * Consumes the server's asynchronous answer to a subscriber registration, on the pool named
 * REG_RESULT_THREAD. A failed result is only logged with the dataId, remote address and message. A
 * successful one looks up the entry for the dataId in the RegisterClient singleton and, when it is
 * a Subscriber, records the answering remote address and marks it registered.
 */
package com.alipay.drm.client.remoting.processor;

import com.alipay.drm.client.api.model.SubscriberRegResult;
import com.alipay.drm.client.assembly.register.RegisterClient;
import com.alipay.drm.client.assembly.register.model.Register;
import com.alipay.drm.client.assembly.register.model.Subscriber;
import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.util.PoolUtil;
import com.alipay.remoting.AsyncContext;
import com.alipay.remoting.BizContext;
import com.alipay.remoting.rpc.protocol.AsyncUserProcessor;

import java.util.concurrent.Executor;

/**
 * 订阅者反馈处理器
 */
public class SubscriberRegResultProcessor extends AsyncUserProcessor<SubscriberRegResult> {

    private Executor executor = PoolUtil.getInstance().getExecutor("REG_RESULT_THREAD");


    @Override
    public void handleRequest(BizContext bizCtx, AsyncContext asyncCtx,
                              SubscriberRegResult request) {
        if (!request.getResult()) {
            DrmLogger.log_monitor.warn("[RegisterResult] register failed, dataId: "
                     + request.getDataId() + " remoteAddress: " + bizCtx.getRemoteAddress()
                     + " message: " + request.getMessage());
            // On failure the subscriber's state is left as it was; nothing here marks it
            // unregistered.
            return;
        }
        Register subscriber = RegisterClient.getInstance().getSubscriber(request.getDataId());
        // A missing entry, or one of another Register type, is skipped without a log line.
        if (null != subscriber && subscriber instanceof Subscriber) {
            Subscriber defaultSubscriber = (Subscriber) subscriber;
            defaultSubscriber.setRemoteAddress(bizCtx.getRemoteAddress());
            defaultSubscriber.setRegistered(true);
            DrmLogger.log_monitor.info("[RegisterResult] register success, dataId: "
                     + request.getDataId() + " remoteAddress: " + bizCtx.getRemoteAddress());
        }
    }


    @Override
    public String interest() {
        return SubscriberRegResult.class.getName();
    }


    @Override
    public Executor getExecutor() {
        return executor;
    }

}
