// Stand-in for the tracer (com.alipay.common.tracer), which no registry serves: written from
// its callers in the RPC parts; keeps each thread's RPC log contexts.
package com.alipay.common.tracer;

import com.alipay.common.tracer.tracer.RpcTracer;

public class TracerFactory {

    private static final RpcTracer RPC_TRACER = new RpcTracer();

    public static RpcTracer getRpcTracer() {
        return RPC_TRACER;
    }
}
