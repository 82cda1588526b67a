/*
 * Bridges the remoting layer's reply events to a SOFA business callback. The constructor captures
 * the request, its method name, the caller's tracer log context and class loader. onResponse and
 * onException install those on the current thread, record the receive in the tracer, invoke the
 * matching SofaResponseCallback method, then clear the log context and restore the thread's loader
 * in finally. A callback of any other type gets no call at all. getExecutor returns the executor
 * given at construction.
 */
package com.alipay.sofa.rpc.remoting.tr.invoke;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.AbstractLogContext;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.common.tracer.tracer.RpcTracer;
import com.alipay.common.tracer.util.RpcErrorType;
import com.alipay.remoting.InvokeCallback;
import com.alipay.sofa.rpc.api.callback.SofaResponseCallback;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.RequestBase;
import com.alipay.sofa.rpc.core.response.SofaResponse;

import java.util.concurrent.Executor;

/**
 * callback adapter
 *
 */
public class SofaCallbackAdapter implements InvokeCallback {

    protected final RequestBase request;
    protected final String      actionName;
    protected final Object      callback;
    protected RpcLogContext     rpcContext;
    protected ClassLoader       classLoader;
    protected Executor          executor;

    public SofaCallbackAdapter(Object bizCallback, RequestBase request, RpcLogContext rpcContext,
                               ClassLoader classLoader, Executor executor) {
        this.callback = bizCallback;
        this.actionName = request.getMethodName();
        this.request = request;
        this.rpcContext = rpcContext;
        this.classLoader = classLoader;
        this.executor = executor;
    }

    public void onResponse(Object result) {
        // Saved so that finally can put back the thread's own loader, and the business loader set
        // below does not stay on the thread.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(classLoader);
            RpcTracer rpcTracer = TracerFactory.getRpcTracer();
            // Cast without a check; a result of another type throws before any callback runs, but
            // finally still restores the thread.
            SofaResponse sofaResp = (SofaResponse) result;
            Object appResp = sofaResp.getAppResponse();
            if (rpcContext != null) {
                AbstractLogContext.set(rpcContext);
            }
            // Three outcomes are checked in order: first the response's error flag, then an
            // application exception carried as the response value, then a normal value. For
            // example, an error response is always sent to onSofaException, whatever its app
            // response holds.
            if (callback instanceof SofaResponseCallback) {
                SofaResponseCallback trCallback = (SofaResponseCallback) this.callback;
                if (sofaResp.isError()) {
                    SofaRpcException sofaException = new SofaRpcException(sofaResp.getErrorMsg());
                    // Framework errors are reported with the current app name, while business
                    // errors below use the caller app name; each outcome passes its own code to
                    // clientRecv ("02", "01", "00").
                    rpcTracer.reportClientError(request.getMethodArgSigs(), sofaException,
                        RpcErrorType.UNKNOWN_ERROR, rpcContext == null ? "" : rpcContext
                            .getCurrentApp());
                    rpcTracer.clientRecv("02");
                    trCallback.onSofaException(sofaException, actionName, request);
                } else if (appResp instanceof Throwable) {
                    rpcTracer.reportClientError(request.getMethodArgSigs(),
                        (Throwable) appResp, RpcErrorType.BIZ_ERROR, rpcContext == null ? ""
                            : rpcContext.getCallerApp());
                    rpcTracer.clientRecv("01");
                    trCallback.onAppException((Throwable) appResp, actionName, request);
                } else {
                    rpcTracer.clientRecv("00");
                    trCallback.onAppResponse(appResp, actionName, request);
                }
            }
        } finally {
            // Cleared rather than restored to whatever was there before, so the thread always
            // leaves with no log context.
            AbstractLogContext.set(null);
            Thread.currentThread().setContextClassLoader(cl);
        }
    }

    public void onException(Throwable e) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(classLoader);
            RpcTracer rpcTracer = TracerFactory.getRpcTracer();
            if (rpcContext != null) {
                AbstractLogContext.set(rpcContext);
            }
            // Records the same receive code as the error-flag path in onResponse, before the
            // callback type is checked, so the receive is traced even when no callback is called.
            rpcTracer.clientRecv("02");
            if (callback instanceof SofaResponseCallback) {
                ((SofaResponseCallback) this.callback).onSofaException(new SofaRpcException(e
                    .getMessage(), e), actionName, request);
            }
        } finally {
            AbstractLogContext.set(null);
            Thread.currentThread().setContextClassLoader(cl);
        }
    }

    public Executor getExecutor() {
        return executor;
    }

}
