/*
 * Fire-and-forget sending: the request goes out through the client's oneway call, which takes no
 * timeout, and a default value for the method comes back without waiting for any reply. Tracing
 * matches the other styles: clientSend is called before sending, and connection details are copied
 * afterwards even when the send fails.
 */
package com.alipay.sofa.rpc.remoting.tr.invoke;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.rpc.RpcClient;
import com.alipay.sofa.rpc.core.context.AsyncMethodSpecial;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.enums.SerializeType;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.RequestBase;
import com.alipay.sofa.rpc.core.util.ReflectionUtil;
import com.alipay.sofa.rpc.remoting.spi.RpcUrl;

/**
 * oneway invoke component
 *
 */
public class OnewayInvokeComponent extends AbstractInvokeService {
    public static final String INVOKE_REMOTE_ONEWAY = "ONEWAY";

    @Override
    public Object invoke(RequestBase request, ServiceMetadata metadata, RpcUrl rpcUrl,
                         SerializeType serializeType, int timeout) throws SofaRpcException {
        RpcClient client = getClient(rpcUrl.getProtocol());
        TracerFactory.getRpcTracer().clientSend();
        InvokeContext invokeContext = null;
        try {
            invokeContext = createInvokeContext(serializeType);
            // Send failures are wrapped below, but a remote processing failure can never reach
            // this caller because no response is read.
            client.oneway(convertToRemotingUrl(rpcUrl), request, invokeContext);
        } catch (Exception e) {
            throw new SofaRpcException("", e);
        } finally {
            tracerContextAfterSent(invokeContext);
        }

        String funcName = request.getMethodName();
        AsyncMethodSpecial funcDesc = metadata.getAsyncMethodSpecial(funcName);
        // The returned value only fills the declared return type; no response exists to supply a
        // real one.
        return ReflectionUtil.defaultReturn(funcDesc.getMethod());
    }

    public String getKey() {
        return INVOKE_REMOTE_ONEWAY;
    }

    @Override
    public boolean isNeedTargetURL() {
        return true;
    }
}
