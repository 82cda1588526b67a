/*
 * Carries client calls for the "DEFAULT" protocol to one InvokeService picked by invoke type, and
 * forwards provider registration and removal to the injected ProviderServer under each service's
 * unique name. At injection, setInvokeServices fills a concurrent map keyed by upper-cased invoke
 * type. invoke resolves the type from method config, then service config, then SYNC, looks up the
 * service, and computes a timeout only when that service needs a target URL. It then attaches the
 * tracer context and runs the call through AmbushRPCUtil inside a CodeWrapper. isNeedTarget picks
 * its service by a different rule, using only the async method setting.
 */
package com.alipay.sofa.rpc.remoting.tr.protocol;

import com.alipay.ambush.api.AmbushRPCUtil;
import com.alipay.ambush.chain.api.CodeWrapper;
import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.sofa.rpc.api.GenericContext;
import com.alipay.sofa.rpc.core.context.AsyncMethodSpecial;
import com.alipay.sofa.rpc.core.context.MethodSpecial;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.enums.SerializeType;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.invoke.RpcInvokeContext;
import com.alipay.sofa.rpc.core.request.RequestBase;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.util.ConfigUtil;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.rpc.remoting.spi.InvokeService;
import com.alipay.sofa.rpc.remoting.spi.ProviderServer;
import com.alipay.sofa.rpc.remoting.spi.RPCProtocolService;
import com.alipay.sofa.rpc.remoting.spi.RpcUrl;
import com.alipay.sofa.rpc.remoting.tr.invoke.InvokeWrapper;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Singleton
public class TBRemotingRPCProtocolComponent implements RPCProtocolService {

    public static final String           RPC_PROTOCOL_TYPE = "DEFAULT";

    @Inject
    private ProviderServer               providerServer;

    /**
     * Filled once during injection; every lookup upper-cases its key, so a configured "sync" and
     * "SYNC" find the same service.
     */
    private final Map<String, InvokeService> invokeServices = new ConcurrentHashMap<String, InvokeService>();

    /**
     * Sets invoke services.
     *
     * @param invokeWrappers the invoke wrappers
     */
    @Inject
    public void setInvokeServices(Set<InvokeWrapper> invokeWrappers) {
        for (InvokeWrapper invokeWrapper : invokeWrappers) {
            invokeServices.put(invokeWrapper.getInvokeType().toUpperCase(), invokeWrapper.getInvokeService());
        }
    }

    @Override
    public String getType() {
        return RPC_PROTOCOL_TYPE;
    }

    @Override
    public void unregisterProvider(ServiceMetadata metadata) throws SofaRpcException {
        // Undoes registerProvider under the same unique-name key, removing the metadata first and
        // then the worker.
        providerServer.removeMetadata(metadata.getUniqueName(), metadata);
        providerServer.removeWorker(metadata.getUniqueName());
    }

    @Override
    public void registerProvider(ServiceMetadata metadata) throws SofaRpcException {
        providerServer.addMetadata(metadata.getUniqueName(), metadata);
        providerServer.addWorker(metadata.getUniqueName(), metadata.getTarget());
    }

    @Override
    public int getPublishPort(String appName) {
        return ConfigUtil.getTRServerPort(appName);
    }

    @Override
    public boolean isNeedTarget(ServiceMetadata metadata, RequestBase request) {
        // Unlike getInvokeType, this looks only at the method's AsyncMethodSpecial and ignores
        // MethodSpecial and the service-level type. For example, a service whose type is "FUTURE"
        // but which has no async special still resolves to SYNC here.
        String invokeType = "SYNC";
        AsyncMethodSpecial aMethod = metadata.getAsyncMethodSpecial(request.getMethodName());
        if (aMethod != null) {
            invokeType = aMethod.getType();
        }
        InvokeService invokeService = invokeServices.get(invokeType.toUpperCase());
        if (null == invokeService) {
            // An unknown type throws a plain RuntimeException, whereas invoke reports the same log
            // code as a SofaRpcException.
            throw new RuntimeException(LogCodes.getLog("02305", new Object[] { invokeType }));
        }
        return invokeService.isNeedTargetURL();
    }


    @Override
    public boolean validTarget(String targetURL) {
        return true;
    }

    @Override
    @Deprecated
    public Object invoke(RequestBase request, ServiceMetadata metadata, String targetURL) throws SofaRpcException {
        // The string URL is parsed by RpcUrl.valueOf, and the call goes through the full overload
        // with the all-SOFA serializer and an empty generic context.
        return invoke(request, metadata, RpcUrl.valueOf(targetURL), SerializeType.ALL_SOFA_SERIALIZER,
            GenericContext.EMPTY_GENERIC_CONTEXT);
    }

    @Override
    @Deprecated
    public Object invoke(RequestBase request, ServiceMetadata metadata, RpcUrl rpcUrl) throws SofaRpcException {
        return invoke(request, metadata, rpcUrl, SerializeType.ALL_SOFA_SERIALIZER,
            GenericContext.EMPTY_GENERIC_CONTEXT);
    }

    @Override
    public Object invoke(RequestBase request, ServiceMetadata metadata, RpcUrl rpcUrl, final SerializeType serializeType,
                         GenericContext genericContext) throws SofaRpcException {
        String invokeType = getInvokeType(request, metadata);
        setTracerInvokeType(invokeType);

        final InvokeService invokeService = invokeServices.get(invokeType.toUpperCase());
        if (null == invokeService) {
            throw new SofaRpcException(LogCodes.getLog("02305", new Object[] { invokeType }));
        }

        // Stays 0 when the service needs no target URL, and that 0 is what reaches
        // invokeService.invoke.
        long timeout = 0;
        if (invokeService.isNeedTargetURL()) {
            timeout = getClientTimeout(request.getMethodName(), metadata, rpcUrl, genericContext);
            // Narrowed to int and stored on the URL before formalize applies the service
            // properties.
            rpcUrl.setTimeout((int) timeout);
            rpcUrl.formalize(metadata.getServiceProperties());
        }
        ((SofaRequest) request).addRequestProps("rpc_trace_context", TracerFactory.getRpcTracer()
            .currentRpcContext());

        // The anonymous CodeWrapper can capture only effectively final locals, hence this copy of
        // timeout.
        final long finalTimeout = timeout;
        CodeWrapper codeWrapper = new CodeWrapper() {

            @Override
            public void setMethodArguments(Object[] arguments) {
                // Arguments the wrapper passes in are written back to the request, so the later
                // call() sends those arguments rather than the originals.
                request.setMethodArgs(arguments);
            }

            @Override
            public Object call() throws Exception {
                return invokeService.invoke(request, metadata, rpcUrl, serializeType, (int) finalTimeout);
            }
        };

        try {
            // Exceptions keep their type when they are SofaRpcException or RuntimeException; any
            // other checked exception is wrapped as "Invoke Exception!".
            return AmbushRPCUtil.dataCollectAndInvoke(codeWrapper, ((SofaRequest) request).getMethod(),
                request.getMethodArgs(), invokeType, false, metadata.getUniqueId());
        } catch (Exception e) {
            if (e instanceof SofaRpcException) {
                throw (SofaRpcException) e;
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new SofaRpcException("Invoke Exception!", e);
            }
        }

    }

    /**
     * Priority goes from a non-empty method type, to a non-empty service type, to SYNC. For
     * example, a method special with type "" on a service typed "future" yields "future", which
     * the caller upper-cases to FUTURE.
     */
    private String getInvokeType(RequestBase request, ServiceMetadata metadata) {
        String invokeType;
        // 第一优先级：method级别配置
        MethodSpecial methodSpecial = metadata.getMethodSpecial(request.getMethodName());
        if (methodSpecial != null && !Strings.isNullOrEmpty(methodSpecial.getType())) {
            invokeType = methodSpecial.getType();
        } else if (!Strings.isNullOrEmpty(metadata.getType())) {
            // 第二优先级：接口级配置
            invokeType = metadata.getType();
        } else {
            // 第三优先级：默认使用同步调用
            invokeType = "SYNC";
        }
        return invokeType;
    }

    private void setTracerInvokeType(String invokeType) {
        // The tracer's log context is cast to RpcLogContext; when it is null the invoke type is
        // simply not recorded, and the call goes on.
        RpcLogContext rpcCtx = (RpcLogContext) TracerFactory.getRpcTracer().getLogContext();
        if (rpcCtx != null) {
            rpcCtx.setInvokeType(invokeType);
        }
    }

    /**
     * get client Timeout
     */
    private long getClientTimeout(String methodName, ServiceMetadata metadata, RpcUrl rpcUrl,
                                  GenericContext genericContext) {
        // context ==> proxy ==> methodConfig ==> url ==> default
        // 1. 泛化的情况
        if (metadata.isGeneric() && genericContext.getClientTimeout() > 0) {
            // The generic-context timeout applies only to generic services and only when it is
            // positive; otherwise the search falls through to the thread context.
            return genericContext.getClientTimeout();
        }
        // 2. context级别的
        Long timeoutThread = RpcInvokeContext.getContext().getTimeout();
        // For example, a thread-context timeout of 500 beats a method timeout of 2000, because the
        // thread context is checked first.
        if (timeoutThread != null && timeoutThread > 0) {
            return timeoutThread;
        }
        // 3. proxy级别、methodConfig的
        long timeout = metadata.getMethodClientTimeout(methodName);
        if (timeout > 0) {
            return timeout;
        }
        List<MethodSpecial> serverCfg = rpcUrl.getMethodSpecials();
        // The first method special whose name matches and whose timeout is positive wins; specials
        // with a zero or negative timeout are skipped.
        for (MethodSpecial serverSpecial : serverCfg) {
            if (serverSpecial.getName().equals(methodName) && serverSpecial.getTimeout() > 0) {
                return serverSpecial.getTimeout();
            }
        }
        // 4. url级别的
        String serverTimeoutStr = rpcUrl.getParameter("_TIMEOUT");
        // A _TIMEOUT of "0" or a negative value falls through to the 3000 ms default, and a
        // non-numeric value makes Long.parseLong throw NumberFormatException.
        if (!Strings.isNullOrEmpty(serverTimeoutStr)) {
            timeout = Long.parseLong(serverTimeoutStr);
            if (timeout > 0) {
                return timeout;
            }
        }
        // 5. 默认值
        return 3000L;
    }
}
