/*
 * Sends a request through the remoting client's future API and stores the returned
 * RpcResponseFuture in SofaResponseFuture, from which the caller fetches the result later. The
 * method itself returns only a default value for the declared method. Unlike the callback path,
 * clientSend runs outside any try, so a tracer failure stops the call before anything is sent.
 */
package com.alipay.sofa.rpc.remoting.tr.invoke;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.rpc.RpcClient;
import com.alipay.remoting.rpc.RpcResponseFuture;
import com.alipay.sofa.rpc.api.future.SofaResponseFuture;
import com.alipay.sofa.rpc.core.context.AsyncMethodSpecial;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.enums.SerializeType;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.RequestBase;
import com.alipay.sofa.rpc.core.util.ReflectionUtil;
import com.alipay.sofa.rpc.remoting.spi.RpcUrl;

/**
 * Future invoke component
 *
 */
public class FutureInvokeComponent extends AbstractInvokeService {
    public static final String INVOKE_REMOTE_FUTURE = "FUTURE";

    @Override
    public Object invoke(RequestBase request, ServiceMetadata metadata, RpcUrl rpcUrl,
                         SerializeType serializeType, int timeout) throws SofaRpcException {
        String methodName = request.getMethodName();
        RpcClient client = getClient(rpcUrl.getProtocol());

        TracerFactory.getRpcTracer().clientSend();
        InvokeContext invokeContext = null;
        try {
            invokeContext = createInvokeContext(serializeType);
            RpcResponseFuture future = client.invokeWithFuture(
                convertToRemotingUrl(rpcUrl), request, invokeContext, timeout);
            // Stored only after a successful send; if invokeWithFuture throws, nothing is stored
            // and the cause is wrapped in a SofaRpcException.
            SofaResponseFuture.setFuture(future);
        } catch (Exception e) {
            throw new SofaRpcException("", e);
        } finally {
            tracerContextAfterSent(invokeContext);
        }

        // Looked up only after sending, so a method without an AsyncMethodSpecial fails after its
        // request has already gone out.
        AsyncMethodSpecial funcDesc = metadata.getAsyncMethodSpecial(methodName);
        return ReflectionUtil.defaultReturn(funcDesc.getMethod());
    }

    public String getKey() {
        return INVOKE_REMOTE_FUTURE;
    }

    @Override
    public boolean isNeedTargetURL() {
        return true;
    }
}
