/*
 * Sends a request asynchronously and hands the reply to a business callback through
 * SofaCallbackAdapter, returning a default value for the method at once. The callback is the
 * method-level handler from the async settings, or the service-level handler when the method has
 * none. The adapter also captures the caller's tracer log context and context class loader, so
 * they can be restored when the reply is processed. Its executor is the provider server's thread
 * pool, fetched lazily from the DataStoreService, so setDataStoreService must be called before the
 * first invoke.
 */
package com.alipay.sofa.rpc.remoting.tr.invoke;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.common.tracer.tracer.RpcTracer;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.rpc.RpcClient;
import com.alipay.sofa.rpc.core.DataStoreService;
import com.alipay.sofa.rpc.core.context.AsyncMethodSpecial;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.enums.SerializeType;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.RequestBase;
import com.alipay.sofa.rpc.core.util.ReflectionUtil;
import com.alipay.sofa.rpc.remoting.spi.RpcUrl;
import com.alipay.sofa.rpc.remoting.tr.server.NIOProviderServer;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * callback invoke component
 *
 */
public class CallbackInvokeComponent extends AbstractInvokeService {
    public static final String INVOKE_REMOTE_CALLBACK = "CALLBACK";
    private DataStoreService   dataStoreService;
    /**
     * volatile so that the double-checked lookup in lazyInitExecutor publishes the pool to other
     * threads without a race.
     */
    private volatile Executor  executor               = null;

    protected void lazyInitExecutor() {
        // 双重检查锁
        if (executor == null) {
            synchronized (this) {
                if (executor == null) {
                    // If the data store holds no pool, the field stays null and the lookup repeats
                    // on the next call; a value of another type fails this cast.
                    executor = (ThreadPoolExecutor) dataStoreService.get(
                        NIOProviderServer.COMPONENT_NAME, "_threadpool");
                }
            }
        }
    }

    @Override
    public Object invoke(RequestBase request, ServiceMetadata metadata, RpcUrl rpcUrl,
                         SerializeType serializeType, int timeout) throws SofaRpcException {
        lazyInitExecutor();
        RpcClient client = getClient(rpcUrl.getProtocol());

        String methodName = request.getMethodName();
        // The result is dereferenced at once, so the metadata must hold an AsyncMethodSpecial for
        // every method called through this component.
        AsyncMethodSpecial funcDesc = metadata.getAsyncMethodSpecial(methodName);
        Object bizCallback = funcDesc.getCallbackHandler() == null ? metadata.getCallbackHandler()
            : funcDesc.getCallbackHandler();
        RpcTracer rpcTracer = TracerFactory.getRpcTracer();
        // The log context and class loader are taken here, on the calling thread, so the adapter
        // can put them back when the reply arrives.
        SofaCallbackAdapter adapter = new SofaCallbackAdapter(bizCallback, request,
            (RpcLogContext) rpcTracer.getLogContext(), Thread.currentThread()
                .getContextClassLoader(), executor);
        InvokeContext invokeContext = null;
        try {
            try {
                rpcTracer.clientSend();
            } catch (Throwable t) {
                // tracer failures must not stop the call
            }
            invokeContext = createInvokeContext(serializeType);
            client.invokeWithCallback(convertToRemotingUrl(rpcUrl), request, invokeContext,
                adapter, timeout);
        } catch (Exception e) {
            // Only failures while sending end up here; failures in the reply reach the adapter's
            // onException instead.
            throw new SofaRpcException("", e);
        } finally {
            tracerContextAfterSent(invokeContext);
        }

        // The real result goes to the callback, so the caller gets only the value
        // ReflectionUtil.defaultReturn gives for the declared method.
        return ReflectionUtil.defaultReturn(funcDesc.getMethod());
    }

    public String getKey() {
        return INVOKE_REMOTE_CALLBACK;
    }

    @Override
    public boolean isNeedTargetURL() {
        return true;
    }

    public void setDataStoreService(DataStoreService dataStoreService) {
        this.dataStoreService = dataStoreService;
    }
}
