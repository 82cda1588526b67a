/* Stand-in for the outside tracer library (not served by any registry): each thread's stack of RPC log contexts, the digest line of each call
 * when it ends (loggers RPC-CLIENT-DIGEST, RPC-SERVER-DIGEST) and its errors (RPC-ERROR). */
package com.alipay.common.tracer.tracer;

import com.alipay.common.tracer.context.AbstractLogContext;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.common.tracer.util.RpcErrorType;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcTracer {

    /** key of the trace id in the context a call passes on to its provider */
    public static final String                         TRACE_ID       = "traceId";

    private static final Logger                        CLIENT_DIGEST  = LoggerFactory.getLogger("RPC-CLIENT-DIGEST");

    private static final Logger                        SERVER_DIGEST  = LoggerFactory.getLogger("RPC-SERVER-DIGEST");

    private static final Logger                        ERRORS         = LoggerFactory.getLogger("RPC-ERROR");

    private static final Logger                        PROFILE        = LoggerFactory.getLogger("RPC-PROFILE");

    private final ThreadLocal<Deque<AbstractLogContext>> contexts     = new ThreadLocal<Deque<AbstractLogContext>>() {
        @Override
        protected Deque<AbstractLogContext> initialValue() {
            return new ArrayDeque<AbstractLogContext>();
        }
    };

    /** the context a request's caller passed on, until the request is received */
    private final ThreadLocal<Map<String, String>>       upstream     = new ThreadLocal<Map<String, String>>();

    /**
     * Starts the log context of a call on this thread; it is the current one until the call
     * ends.
     */
    public RpcLogContext startRpc(String serviceName, String methodName) {
        AbstractLogContext parent = getLogContext();
        RpcLogContext context = new RpcLogContext(parent == null ? null : parent.getTraceId(), serviceName,
            methodName);
        context.setParent(parent);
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

    /**
     * A log context becomes this thread's only one (null: none); a map (what
     * {@link #currentRpcContext()} gave the caller) is the caller's context of the request
     * received next.
     */
    @SuppressWarnings("unchecked")
    public void setLogContext(Object context) {
        if (context instanceof Map) {
            upstream.set((Map<String, String>) context);
            return;
        }
        contexts.get().clear();
        if (context != null) {
            contexts.get().push((AbstractLogContext) context);
        }
    }

    /**
     * @return the current context as a provider receives it: trace id and penetrate attributes
     */
    public Map<String, String> currentRpcContext() {
        AbstractLogContext context = getLogContext();
        Map<String, String> map = new HashMap<String, String>();
        if (context != null) {
            map.putAll(context.getPenetrateAttributes());
            map.put(TRACE_ID, context.getTraceId());
        }
        return map;
    }

    public void clientSend() {
    }

    /**
     * Ends the current call with its result code and logs its digest.
     */
    public void clientRecv(String resultCode) {
        AbstractLogContext context = popLogContext();
        if (context instanceof RpcLogContext) {
            ((RpcLogContext) context).setResultCode(resultCode);
            CLIENT_DIGEST.info(((RpcLogContext) context).digest());
        }
    }

    /**
     * Starts the context of a received request, in the trace its caller passed on.
     */
    public RpcLogContext serverRecv(String serviceName, String methodName) {
        Map<String, String> caller = upstream.get();
        upstream.remove();
        RpcLogContext context = new RpcLogContext(caller == null ? null : caller.get(TRACE_ID), serviceName,
            methodName);
        if (caller != null) {
            for (Map.Entry<String, String> attribute : caller.entrySet()) {
                if (!TRACE_ID.equals(attribute.getKey())) {
                    context.putPenetrateAttribute(attribute.getKey(), attribute.getValue());
                }
            }
        }
        contexts.get().push(context);
        return context;
    }

    public void serverReturn(String resultCode) {
        AbstractLogContext context = popLogContext();
        if (context instanceof RpcLogContext) {
            ((RpcLogContext) context).setResultCode(resultCode);
            SERVER_DIGEST.info(((RpcLogContext) context).digest());
        }
    }

    public void reportClientError(String[] argTypes, Throwable error, RpcErrorType errorType, String causeApp) {
        ERRORS.warn("client " + errorType + " " + Arrays.toString(argTypes) + " cause app " + causeApp + ": "
                    + error);
    }

    public void reportServerError(String[] argTypes, Throwable error, RpcErrorType errorType, String causeApp) {
        ERRORS.warn("server " + errorType + " " + Arrays.toString(argTypes) + " cause app " + causeApp + ": "
                    + error);
    }

    public void profile(String protocol, String message) {
        PROFILE.info(protocol + " " + message);
    }
}
