/* Stand-in for the outside tracer library (not served by any registry): keeps each thread's RPC log contexts. */
package com.alipay.common.tracer;

import com.alipay.common.tracer.tracer.RpcTracer;

public class TracerFactory {

    private static final RpcTracer RPC_TRACER = new RpcTracer();

    public static RpcTracer getRpcTracer() {
        return RPC_TRACER;
    }
}
