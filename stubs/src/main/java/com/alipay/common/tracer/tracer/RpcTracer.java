// Stand-in for the tracer (com.alipay.common.tracer): each thread's stack of RPC log contexts.
package com.alipay.common.tracer.tracer;

import com.alipay.common.tracer.context.AbstractLogContext;
import com.alipay.common.tracer.context.RpcLogContext;

import java.util.ArrayDeque;
import java.util.Deque;

public class RpcTracer {

    private final ThreadLocal<Deque<AbstractLogContext>> contexts = new ThreadLocal<Deque<AbstractLogContext>>() {
        @Override
        protected Deque<AbstractLogContext> initialValue() {
            return new ArrayDeque<AbstractLogContext>();
        }
    };

    /**
     * Starts the log context of a call on this thread; it is the current one until popped.
     */
    public RpcLogContext startRpc(String serviceName, String methodName) {
        RpcLogContext context = new RpcLogContext();
        contexts.get().push(context);
        return context;
    }

    /**
     * @return this thread's current log context, or null
     */
    public AbstractLogContext getLogContext() {
        return contexts.get().peek();
    }

    public AbstractLogContext popLogContext() {
        return contexts.get().poll();
    }
}
