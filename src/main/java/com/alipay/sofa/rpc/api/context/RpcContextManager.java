package com.alipay.sofa.rpc.api.context;

import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;

/**
 * The context of the calling thread's last call (reference side) and of the request the thread
 * serves (service side), as the tracer recorded them.
 */
public class RpcContextManager {

    private static final ThreadLocal<RpcLogContext> REFERENCE_CONTEXT = new ThreadLocal<RpcLogContext>();

    private static final ThreadLocal<RpcLogContext> SERVICE_CONTEXT   = new ThreadLocal<RpcLogContext>();

    public static void setReferenceContext(ServiceMetadata metadata, RpcLogContext rpcLogContext) {
        REFERENCE_CONTEXT.set(rpcLogContext);
    }

    public static void setServiceContext(RpcLogContext rpcLogContext) {
        SERVICE_CONTEXT.set(rpcLogContext);
    }

    public static RpcLogContext lastReferenceContext() {
        return REFERENCE_CONTEXT.get();
    }

    public static RpcLogContext currentServiceContext() {
        return SERVICE_CONTEXT.get();
    }
}
