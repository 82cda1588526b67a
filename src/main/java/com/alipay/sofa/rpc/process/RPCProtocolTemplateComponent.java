/*
 * Routes client calls for a named protocol to the matching RPCProtocolService, and wraps each
 * remote call with profiling, tracing, metrics and retries. The public invoke opens a Profiler
 * entry and delegates to invoke0. Its finally block releases the profiler, reports any error to
 * the RpcTracer and stores the log context on the reference context. invoke0 builds one
 * SofaRequest and opens the trace span once. It then loops: it resolves a target address, either
 * from RpcInvokeContext or by running phaseChain and a LoadBalance, and invokes the protocol
 * service, retrying on SofaRpcException. The per-thread targetURLCache carries the chosen URL from
 * invoke0 back to the timeout logging in invoke.
 */
package com.alipay.sofa.rpc.process;

import com.alibaba.common.lang.diagnostic.Profiler;
import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.common.tracer.tracer.RpcTracer;
import com.alipay.common.tracer.util.RpcErrorType;
import com.alipay.sofa.rpc.addressing.spi.handler.IPhaseChain;
import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.api.GenericContext;
import com.alipay.sofa.rpc.api.context.RpcContextManager;
import com.alipay.sofa.rpc.core.address.AddressInfo;
import com.alipay.sofa.rpc.core.balance.LoadBalance;
import com.alipay.sofa.rpc.core.context.AsyncMethodSpecial;
import com.alipay.sofa.rpc.core.context.MethodSpecial;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.enums.SerializeFactoryType;
import com.alipay.sofa.rpc.core.enums.SerializeType;
import com.alipay.sofa.rpc.core.exception.SofaRouteException;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.exception.SofaTimeOutException;
import com.alipay.sofa.rpc.core.invoke.RpcInvokeContext;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.util.MetricsUtil;
import com.alipay.sofa.rpc.core.util.NetworkAddressUtil;
import com.alipay.sofa.rpc.core.util.SofaConstants;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.remoting.spi.RPCProtocolService;
import com.alipay.sofa.rpc.remoting.spi.RpcUrl;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A template service which provides operations of service orientation invocations.
 */
@Singleton
public class RPCProtocolTemplateComponent implements RPCProtocolTemplateService {

    /**
     * Logger for this class
     */
    private static final Log                                                    LOGGER                  = LogFactory
                                                                                                            .getLog(RPCProtocolTemplateComponent.class);

    /**
     * Per thread because this singleton serves concurrent callers. invoke0 writes the selected URL
     * here and invoke reads it when logging a timeout.
     */
    private final ThreadLocal<String>                                           targetURLCache          = new ThreadLocal<String>();

    /**
     * Maps a protocol name to its service. Every delegating method looks up the protocol argument
     * here, so the protocol must be a key: a missing key yields null and the call fails with a
     * NullPointerException.
     */
    @Inject
    private final Map<String, RPCProtocolService>                               rpcServices             = new HashMap<String, RPCProtocolService>();
    /** invoke Chain */
    @Inject
    private IPhaseChain                                                         phaseChain;

    /**
     * Optional. When absent, invoke0 builds a plain SofaRequest and SofaAddressContext and skips
     * address post-processing.
     */
    @Inject(optional = true)
    private ProcessInvokeHook                                                   processInvokeHook;

    /**
     * load balance
     */
    @Inject
    Map<String, LoadBalance>                                                    loadBalanceMapBinder;

    /**
     * Only the first character of the protocol is compared with these prefixes, in
     * handleTraceContextOnClientSend.
     */
    static final char                                                           TR_PROTOCOL_PREFIX      = 'D';
    static final char                                                           WS_PROTOCOL_PREFIX      = 'X';
    static final char                                                           GRPC_PROTOCOL_PREFIX    = 'G';

    @Override
    @Deprecated
    public Object invoke(String protocol, ServiceMetadata metadata, Method method, String methodName,
                         String[] argTypes, Object[] args) throws Throwable {
        // Fills in the SOFA serializer and an empty generic context.
        return invoke(protocol, metadata, method, methodName, argTypes, args,
            SerializeFactoryType.ALL_SOFA_SERIALIZER, GenericContext.EMPTY_GENERIC_CONTEXT);
    }

    @Override
    public Object invoke(String protocol, ServiceMetadata metadata, Method method, String methodName,
                         String[] argTypes, Object[] args, SerializeFactoryType serializeFactoryType,
                         GenericContext genericContext) throws Throwable {
        // Taken before profiling starts, so the duration in the timeout log covers every retry
        // attempt.
        long beginTime = System.currentTimeMillis();
        // Normalises null so that args.length in the log message and the request's argument array
        // are always defined.
        args = null == args ? new Object[0] : args;

        String serviceName = metadata.getUniqueNameProtocol(protocol);
        // do invoke
        String enterMsg = LogCodes.getLiteLog("00301", serviceName, methodName, args.length);
        // If the caller already started profiling, this call nests as a sub-entry; otherwise it
        // starts its own profile. The finally block uses the same flag to release or reset, and
        // the two choices must stay paired.
        boolean isBizStartProfile = null != Profiler.getEntry();
        if (isBizStartProfile) {
            Profiler.enter(enterMsg);
        } else {
            Profiler.start(enterMsg);
        }
        Throwable exception = null;
        RpcLogContext logContext = null;
        boolean isCallBack = false;
        // For callback-style async methods the response is handled elsewhere, so no client-receive
        // event is recorded here. Instead, the context pushed at client send is popped.
        AsyncMethodSpecial asyncMethod = metadata.getAsyncMethodSpecial(methodName);
        if (asyncMethod != null && asyncMethod.isCallback()) {
            isCallBack = true;
        }
        try {
            // 真正调用
            Object rt = invoke0(protocol, metadata, method, methodName, argTypes, args, serializeFactoryType,
                genericContext);
            // Captured on success so finally can attach it to the reference context. On failure it
            // stays null and is fetched again in finally.
            logContext = (RpcLogContext) TracerFactory.getRpcTracer().getLogContext();
            if (!isCallBack) {
                RpcLogContext rpcLogContext = (RpcLogContext) TracerFactory.getRpcTracer().getLogContext();
                // clientRecv 和 clientSend位于同一个上下文中
                TracerFactory.getRpcTracer().clientRecv("00");
                MetricsUtil.collectMetricsOnClientRecv(rpcLogContext);
            } else {
                // Failures while popping are swallowed so that a tracing problem never replaces a
                // successful result.
                try {
                    // 回调场景下清除当前线程中 clientSend 创建的上下文
                    TracerFactory.getRpcTracer().popLogContext();
                } catch (Throwable e) {
                    //ignore
                }
            }
            return rt;
        } catch (SofaTimeOutException e) {
            // Duration and argument types are built only for the timeout log. For example,
            // argTypes {"java.lang.String","int"} becomes "java.lang.String,int," with a trailing
            // comma.
            long duration = System.currentTimeMillis() - beginTime;
            StringBuilder argBuilder = new StringBuilder();
            if (argTypes != null) {
                for (String argType : argTypes) {
                    argBuilder.append(argType);
                    argBuilder.append(",");
                }
            }
            // Code 02302 is logged when an address had been selected; 02303 is logged otherwise.
            if (targetURLCache.get() != null) {
                LOGGER.e(
                    metadata.getAppName(),
                    "02302",
                    protocol,
                    serviceName,
                    methodName,
                    targetURLCache.get(),
                    argBuilder.toString(),
                    duration);

            } else {
                LOGGER
                    .e(metadata.getAppName(), "02303", protocol, serviceName, methodName, targetURLCache.get(),
                        argBuilder.toString(), duration);

            }

            // Both catch blocks record the throwable for the finally block and rethrow it
            // unchanged.
            exception = e;
            throw e;
        } catch (Throwable t) {
            exception = t;
            throw t;

        } finally {
            // Must mirror the enter/start choice made above.
            if (isBizStartProfile) {
                Profiler.release();
            } else {
                Profiler.reset();
            }

            // Error reporting runs only on failure; success was already reported inside the try
            // block. Both the error type and the cause app depend on the exact exception class.
            if (exception != null) {
                if (logContext == null) {
                    logContext = (RpcLogContext) TracerFactory.getRpcTracer().getLogContext();
                }
                TracerFactory.getRpcTracer().reportClientError(argTypes, exception,
                    getRpcErrorTypeFromThrowable(exception), getCauseAppName(exception));
                RpcLogContext rpcLogContext = (RpcLogContext) TracerFactory.getRpcTracer().getLogContext();
                // Closes the client span with a status code chosen from the exception class.
                handleContextOnClientRecv(exception);
                MetricsUtil.collectMetricsOnClientRecv(rpcLogContext);
            }
            // Runs on both success and failure, so the reference context always holds this call's
            // log context.
            RpcContextManager.setReferenceContext(metadata, logContext);
        }

    }

    @Override
    @Deprecated
    public Object invoke(String protocol, ServiceMetadata metadata, Method method, Object[] args) throws Throwable {

        // Derives the method name and parameter signature from the reflected Method.
        return this.invoke(protocol, metadata, method, method.getName(), createParamSignature(method
            .getParameterTypes()), args, SerializeFactoryType.ALL_SOFA_SERIALIZER,
            GenericContext.EMPTY_GENERIC_CONTEXT);
    }

    /**
     * 获取发布端口
     * @param protocol
     * @param appName
     * @return
     */
    public int getPublishPort(String protocol, String appName) {
        // The protocol must be bound in rpcServices.
        return rpcServices.get(protocol).getPublishPort(appName);
    }

    /**
     * 发布服务
     */
    public void registerProvider(String protocol, ServiceMetadata metadata) throws SofaRpcException {

        // Pure delegation to the protocol's service; failures propagate to the caller.
        rpcServices.get(protocol).registerProvider(metadata);

    }

    /**
     * 取消发布服务
     */
    public void unregisterProvider(String protocol, ServiceMetadata metadata) throws SofaRpcException {

        // Pure delegation to the protocol's service; failures propagate to the caller.
        rpcServices.get(protocol).unregisterProvider(metadata);
    }

    /**
     * 调用服务并返回结果
     *
     * @param metadata
     * @param methodName
     * @param paramTypeStrs
     * @param args
     * @return
     * @throws Throwable
     */
    private Object invoke0(String protocol, ServiceMetadata metadata, final Method method, String methodName,
                           String[] paramTypeStrs, Object[] args, SerializeFactoryType serializeFactoryType,
                           GenericContext genericContext) throws Throwable {
        int retries = 0;
        // A per-method setting wins. Otherwise the "_RETRIES" property is parsed; a non-numeric
        // value throws NumberFormatException. Negative values are clamped to 0, and "2" allows up
        // to three attempts.
        MethodSpecial special = metadata.getMethodSpecial(methodName);
        if (special != null) {
            retries = special.getRetries();
        } else {
            String rs = metadata.getProperty("_RETRIES");
            retries = rs != null ? Integer.parseInt(rs) : 0;
        }
        retries = Math.max(0, retries);

        // 组调用失败的服务端
        int time = 0;
        Throwable throwable = null;
        // Collects the addresses of failed attempts. The capacity retries+1 matches the maximum
        // number of attempts.
        List<AddressInfo> invokedProviders = new ArrayList<AddressInfo>(retries + 1);

        RPCProtocolService rpcService = rpcServices.get(protocol);
        String serviceName = metadata.getUniqueNameProtocol(protocol);

        // The request is built once and reused across retries, so fields set by the hook persist
        // between attempts.
        final SofaRequest request;
        if (null != processInvokeHook) {
            request = processInvokeHook.createSofaRequest(metadata, method, args);
        } else {
            request = new SofaRequest();
        }

        request.setTargetServiceUniqueName(metadata.getUniqueName());
        request.setMethodName(methodName);
        request.setMethodArgSigs(paramTypeStrs);
        request.setMethodArgs(args);
        request.setMethod(method);
        // The trace span is opened once, before the loop, so every retry shares one client span.
        handleTraceContextOnClientSend(request, metadata, protocol);

        while (true) {
            // 每次调用远程的包装
            String targetURL = null;
            AddressInfo targetAddressInfo = null;
            try {
                // Clears the per-thread URL at the start of each attempt, so a timeout log never
                // shows an earlier attempt's address.
                targetURLCache.set(targetURL);

                // A fresh address context is created for each attempt, so routing runs again every
                // time.
                final SofaAddressContext context;
                if (null != processInvokeHook) {
                    context = processInvokeHook.createAddressContext(metadata, method, methodName, genericContext,
                        args);
                } else {
                    context = new SofaAddressContext();
                }
                RpcUrl rpcUrl = null;

                // 判断并获取需要直连的地址
                boolean isNeedTarget = rpcService.isNeedTarget(metadata, request);

                // When no target is needed, targetURL stays null and RpcUrl.valueOf receives null.
                if (isNeedTarget) {
                    // A URL set explicitly on the invoke context takes precedence and is cleared,
                    // so it is used for one attempt only. Routing and load balancing are skipped
                    // in that case, and targetAddressInfo stays null.
                    String invokeTargetURL = RpcInvokeContext.getContext().getTargetURL();
                    if (invokeTargetURL != null) {
                        targetURL = invokeTargetURL;
                        RpcInvokeContext.getContext().setTargetURL(null);
                    } else {
                        // 检查是否有可用地址, 无则抛出异常
                        if (phaseChain == null || phaseChain.isEmpty()) {
                            throw new SofaRouteException(LogCodes.getLog("04201"));
                        }
                        // 执行调用链路（路由，过滤）
                        phaseChain.doPhases(metadata, context, new Object[] { serviceName, methodName,
                                paramTypeStrs, args });

                        // 调用链路（路由，过滤）后的地址
                        List<AddressInfo> availableAddresses = context.getAddresses();

                        // An empty name or an unknown name falls back to "random".
                        LoadBalance loadBalance = getLoadBalance(metadata.getLoadBalanceName());

                        // 仍有其他地址时排除已调用失败的地址
                        if (!invokedProviders.isEmpty() && availableAddresses.size() > invokedProviders.size()) {
                            // Failed providers are excluded only while more addresses than
                            // failures remain. With 3 addresses and 1 failure, 2 candidates
                            // remain. With 2 addresses and 2 failures, nothing is removed, so a
                            // retry can still pick a provider.
                            availableAddresses.removeAll(invokedProviders);
                        }

                        // 计算最终调用地址
                        targetAddressInfo = loadBalance.select(metadata, availableAddresses);

                        // The load balancer may return null; targetURL then stays null and the
                        // check below throws.
                        if (targetAddressInfo != null) {
                            targetURL = targetAddressInfo.toString();
                            targetURLCache.set(targetURL);
                            // Marks the span when the chosen provider runs on the same host
                            // machine.
                            handleTraceContextAfterAddressHandlerChain(targetAddressInfo);
                        }
                    }
                }
                // Runs whether or not a target was needed, and after address selection.
                if (null != processInvokeHook) {
                    processInvokeHook.postProcessAddress(request, context, metadata);
                }

                if (isNeedTarget) {
                    // Fails when no URL was found or when the protocol rejects it.
                    if (Strings.isNullOrEmpty(targetURL) || !rpcService.validTarget(targetURL)) {
                        throw new SofaRouteException(LogCodes.getLog("02306", serviceName));
                    }
                }

                rpcUrl = RpcUrl.valueOf(targetURL);

                // The routing context's target app overrides the request only when it is
                // non-empty.
                String targetApp = context.getToAppName();
                if (!Strings.isNullOrEmpty(targetApp)) {
                    request.setTargetAppName(targetApp);
                }

                handleRpcContextOnServiceInvoke(rpcUrl, targetApp);
                // Maps the serializer by enum name. A SerializeFactoryType with no SerializeType
                // of the same name makes valueOf throw IllegalArgumentException.
                Object appResponse = rpcService.invoke(request, metadata, rpcUrl,
                        SerializeType.valueOf(serializeFactoryType.name()), genericContext);// invoke

                // A Throwable returned as the response is rethrown, so it goes through the same
                // retry and failure handling.
                if (appResponse instanceof Throwable) {
                    throw (Throwable) appResponse;// 出现异常，抛出
                }
                // A success after at least one failure logs a warning with the last error and the
                // failed providers.
                if (throwable != null) {// 获取最后一次的异常
                    LOGGER.w(metadata.getAppName(), "01201", throwable.getClass() + ":" + throwable.getMessage(),
                        invokedProviders);
                }
                return appResponse;
            } catch (SofaRpcException e) {
                // Only SofaRpcException is retried, and time counts failures. With retries=2, the
                // first two failures loop again and the third is rethrown.
                throwable = e;
                time++;
                invokedProviders.add(targetAddressInfo);
                if (time <= retries) {
                    continue;
                }
                throw e; // 达到重试上限，抛出
            } catch (Exception e) {
                // Other exceptions are rethrown at once without a retry.
                throwable = e;
                throw e;
            }
        }

    }

    /**
     * Compares the provider's host-machine value with the local one, which must be non-empty.
     */
    private void handleTraceContextAfterAddressHandlerChain(AddressInfo addressInfo) {
        RpcLogContext ctx = (RpcLogContext) TracerFactory.getRpcTracer().getLogContext();
        // 调用同一台机器
        if (ctx != null && !Strings.isNullOrEmpty(SofaConstants.HOST_MACHINE_VALUE)
            && SofaConstants.HOST_MACHINE_VALUE.equals(addressInfo.getHostMachine())) {
            ctx.setTargetIPInCurrentHost(true);
        }
    }

    /**
     * Gives the tracer a protocol label: "WS" for an 'X' prefix, the name itself for a 'G' prefix,
     * and "TR" otherwise. The protocol must be non-empty because charAt(0) is read.
     */
    private void handleTraceContextOnClientSend(SofaRequest request, ServiceMetadata metadata, String protocol) {
        String rpcProtocol = "TR";
        if (protocol.charAt(0) == WS_PROTOCOL_PREFIX) {
            rpcProtocol = "WS";
        }
        if (protocol.charAt(0) == GRPC_PROTOCOL_PREFIX) {
            rpcProtocol = protocol;
        }
        handleRpcContextOnClientSend(request, metadata, rpcProtocol);
    }

    private void handleRpcContextOnClientSend(SofaRequest request, ServiceMetadata metadata, String rpcProtocol) {
        String serviceName = request.getTargetServiceUniqueName();
        String methodName = request.getMethodName();
        // Starts the RPC span. The local app is recorded as both the current app and the caller
        // app.
        RpcLogContext ctx = TracerFactory.getRpcTracer().startRpc(serviceName, methodName);
        if (ctx != null) {
            ctx.setPenetrateAttributes();
            ctx.setProtocol(rpcProtocol);
            ctx.setCurrentApp(metadata.getAppName());
            ctx.setCallerApp(metadata.getAppName());
            ctx.setCallerIp(NetworkAddressUtil.getLocalIP());
        }
    }

    /**
     * A null rpcUrl records a null target URL.
     */
    public void handleRpcContextOnServiceInvoke(RpcUrl rpcUrl, String targetApp) {
        String pureUrl = null;
        if (rpcUrl != null) {
            pureUrl = rpcUrl.getPureUrl();
        }
        RpcLogContext rpcLogContext = (RpcLogContext) TracerFactory.getRpcTracer().getLogContext();
        if (rpcLogContext != null) {
            rpcLogContext.setTargetUrl(pureUrl);
            rpcLogContext.setTargetApp(targetApp);
        }
    }

    private void handleContextOnClientRecv(Throwable t) {
        RpcTracer rpcTracer = TracerFactory.getRpcTracer();
        // The class is compared exactly, so subclasses get "01". The codes are 03 for timeout, 04
        // for route, 02 for the base RPC exception and 01 for anything else.
        if (t.getClass() == SofaTimeOutException.class) {
            rpcTracer.clientRecv("03");
        } else if (t.getClass() == SofaRouteException.class) {
            rpcTracer.clientRecv("04");
        } else if (t.getClass() == SofaRpcException.class) {
            rpcTracer.clientRecv("02");
        } else {
            rpcTracer.clientRecv("01");
        }
    }

    /**
     * 获取错误类型
     * @param t
     * @return
     */
    private RpcErrorType getRpcErrorTypeFromThrowable(Throwable t) {
        // An exact class match: any other class, including subclasses of the SofaRpcException
        // types, is reported as BIZ_ERROR.
        if (t.getClass() == SofaTimeOutException.class) {
            return RpcErrorType.TIMEOUT_ERROR;
        } else if (t.getClass() == SofaRouteException.class) {
            return RpcErrorType.ADDRESS_ROUTE_ERROR;
        } else if (t.getClass() == SofaRpcException.class) {
            return RpcErrorType.UNKNOWN_ERROR;
        } else
            return RpcErrorType.BIZ_ERROR;
    }

    /**
     * 根据异常类型获取 clientErr 日志中的causeApp 字段
     * @param t
     * @return
     */
    private String getCauseAppName(Throwable t) {
        // Exceptions of exactly the three SofaRpcException types above blame the current app, and
        // anything else blames the target app. The result is an empty string when no log context
        // exists.
        RpcLogContext rpcLogContext = (RpcLogContext) TracerFactory.getRpcTracer().getLogContext();

        if (rpcLogContext == null) {
            return "";
        }
        String currentApp = rpcLogContext.getCurrentApp();
        String targetApp = rpcLogContext.getTargetApp();
        if (t.getClass() == SofaTimeOutException.class) {
            return currentApp;
        } else if (t.getClass() == SofaRouteException.class) {
            return currentApp;
        } else if (t.getClass() == SofaRpcException.class) {
            return currentApp;
        } else
            return targetApp;
    }

    /**
     * Uses Class.getName, so primitives appear as "int" and arrays in descriptor form, such as
     * "[Ljava.lang.String;".
     */
    private String[] createParamSignature(Class<?>[] paramTypes) {
        if (paramTypes == null || paramTypes.length == 0) {
            return new String[0];
        }
        String[] paramSig = new String[paramTypes.length];
        for (int x = 0; x < paramTypes.length; x++) {
            paramSig[x] = paramTypes[x].getName();
        }

        return paramSig;
    }

    /**
     * 获取loadBalance
     * @param loadBalanceName
     * @return
     */
    private LoadBalance getLoadBalance(String loadBalanceName) {
        if (Strings.isNullOrEmpty(loadBalanceName)) {
            return loadBalanceMapBinder.get("random");
        }
        LoadBalance loadBalance = loadBalanceMapBinder.get(loadBalanceName);
        // An unknown name logs an error before falling back.
        if (loadBalance == null) {
            LOGGER.el(
                null,
                new StringBuilder("No available load-balance named ").append(loadBalanceName).append(",use ")
                    .append("random").append(" instead").toString());
            return loadBalanceMapBinder.get("random");
        }
        return loadBalance;
    }
}
