/*
 * Keeps one ever-growing counter per service, method and result code. Each counter is bumped from
 * the tracer's log context when a client gets its response; a null context counts nothing.
 */
package com.alipay.sofa.rpc.core.util;

import com.alipay.common.tracer.context.RpcLogContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the calls this process made, by service, method and result code.
 */
public class MetricsUtil {

    private static final Map<String, AtomicLong> CLIENT_CALLS = new ConcurrentHashMap<String, AtomicLong>();

    public static void collectMetricsOnClientRecv(RpcLogContext rpcLogContext) {
        if (rpcLogContext == null) {
            return;
        }
        // The fields are joined with '#', so a null field shows up in the key as the text null.
        String key = rpcLogContext.getServiceName() + "#" + rpcLogContext.getMethodName() + "#"
                     + rpcLogContext.getResultCode();
        // get, then putIfAbsent and a second get: two threads racing on a new key both increment
        // the one AtomicLong that was stored first.
        AtomicLong count = CLIENT_CALLS.get(key);
        if (count == null) {
            CLIENT_CALLS.putIfAbsent(key, new AtomicLong());
            count = CLIENT_CALLS.get(key);
        }
        count.incrementAndGet();
    }
}
