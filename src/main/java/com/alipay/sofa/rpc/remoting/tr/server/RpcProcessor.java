/*
 * Handles inbound TR-protocol calls on the provider side. handleRequest0 looks up the published
 * service's metadata, its implementation object and the reflective Method in shared maps held by
 * DataStoreService. It then runs the call locally or forwards it to a proxy address, wrapped in
 * AmbushRPCUtil's data-collection and invoke hooks. A business exception thrown by the target
 * becomes the app response with its cause chain cut short; any other failure becomes an error
 * message plus a tracer report. The thread context class loader is switched to the app's loader
 * for the call and restored afterwards, and slow calls are profiled against a per-app threshold.
 * The error path and the final serverReturn both use the tracer log context that
 * handleContextOnServiceRecv sets up.
 */
package com.alipay.sofa.rpc.remoting.tr.server;

import com.alibaba.common.lang.diagnostic.Profiler;
import com.alipay.ambush.api.AmbushRPCUtil;
import com.alipay.ambush.chain.api.CodeWrapper;
import com.alipay.ambush.chain.impl.SimpleCodeWrapper;
import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.common.tracer.tracer.RpcTracer;
import com.alipay.common.tracer.util.RpcErrorType;
import com.alipay.remoting.InvokeContext;
import com.alipay.sofa.rpc.api.context.RpcContextManager;
import com.alipay.sofa.rpc.core.DataStoreService;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.request.RequestBase;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.core.runtime.SofaRuntimeAdapter;
import com.alipay.sofa.rpc.core.transmit.ProxyResult;
import com.alipay.sofa.rpc.core.transmit.RPCTransmitManager;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.remoting.spi.ProviderServer;
import com.alipay.sofa.rpc.remoting.spi.RpcUrlUtil;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.taobao.remoting.Client;
import com.taobao.remoting.ClientManager;
import com.taobao.remoting.impl.RequestControlImpl;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * receive user's rpc request, get return value and return it ;
 * return exception to user if there is any exception.
 * @ClassName: RpcProcessor
 */
public class RpcProcessor {

    /**
     * logger
     */
    private static final Log LOGGER                 = LogFactory.getLog(RpcProcessor.class);

    /**
     * The deprecated key and its replacement are passed together to
     * SofaRuntimeAdapter.getAppProperty when an app's proxy timeout is read.
     */
    @Deprecated
    private static final String PROXY_TIMEOUT_TR = "core_proxy_url_timeout_tr";
    private static final String TRANSMIT_TIMEOUT_TR = "rpc_transmit_url_timeout_tr";

    /**
     * Old and new keys for the per-app profiling threshold, read as a pair in the finally block of
     * handleRequest0.
     */
    @Deprecated
    private static final String OLD_PROFILE_THRESHOLD = "core_inbound_timer_threshold_tr";
    private static final String PROFILE_THRESHOLD = "rpc_profile_threshold_tr";

    /**
     * field cause
     */
    private static final Field  causeField;
    /**
     * Source of the three shared maps stored under ProviderServer.COMPONENT_NAME: "_metadatas",
     * "_works" and "_workermethods".
     */
    @Inject
    private DataStoreService    dataStoreService;

    /**
     * Compared with Profiler.getDuration(). Any app's configured value overwrites this instance
     * field and stays in place for later requests.
     */
    private int threshold = 300;
    /**
     * Default proxy timeout, used when the app sets none or its value fails to parse.
     */
    private long proxyTimeout = 10000;

    static {
        try {
            // Direct access to Throwable.cause lets cutCause overwrite a cause that is already
            // set, which initCause would refuse. If the lookup fails, loading the class fails with
            // IllegalArgumentException.
            causeField = Throwable.class.getDeclaredField("cause");
            causeField.setAccessible(true);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The response carries only an error message built from code 02411, with no app response, and
     * the same code is logged.
     */
    private SofaResponse cannotFoundService(String serviceName) {
        SofaResponse response = new SofaResponse();

        String errorMsg = LogCodes.getLog("02411",
                serviceName);
        response.setErrorMsg(errorMsg);
        LOGGER.e("02411", serviceName);
        return response;
    }

    /**
     * 处理自定义传输协议请求
     * @param request 请求
     * @param remoteHost 远程地址
     * @return 响应
     */
    public SofaResponse handleRequest0(SofaRequest request, String remoteHost) {
        // 查找目标worker业务地址
        String serviceName = request.getTargetServiceUniqueName();

        // 查找服务接口发布配置，看看有没有这个接口。
        ServiceMetadata metadata = getServiceMetadata(serviceName);
        // This return and the one below happen before profiling and the try/finally, so the
        // tracer's serverReturn is not reported for an unknown service.
        if (null == metadata) {
            return cannotFoundService(serviceName);
        }

        Object servicePOJO = getWorker(serviceName);
        if (null == servicePOJO) {
            return cannotFoundService(serviceName);
        }

        // 创建相应
        SofaResponse response = new SofaResponse();
        String appName = metadata.getAppName();
        String methodName = request.getMethodName();
        Object[] methodArg = request.getMethodArgs();

        // 调用服务接口方法
        String enterMsg = LogCodes.getLiteLog("00302",
                methodName, methodArg.length);
        // Reset before start so the thread-bound profiler begins this request empty.
        Profiler.reset();
        Profiler.start(enterMsg);
        long beginTime = System.currentTimeMillis();
        Method appServiceMethod = null;

        // Saved so the finally block can put the caller's loader back whatever the outcome.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(
                SofaRuntimeAdapter.getAppClassLoader(appName, cl));

            // 先查找所属方法
            StringBuilder methodKeyBuffer = new StringBuilder();
            // The lookup key is the method name followed directly by each argument signature with
            // no separator. For example, "echo" with sigs ["java.lang.String"] gives
            // "echojava.lang.String". It must match the keys stored in "_workermethods".
            methodKeyBuffer.append(methodName);

            String[] sig = request.getMethodArgSigs();
            for (int i = 0; i < sig.length; i++) {
                methodKeyBuffer.append(sig[i]);
            }
            @SuppressWarnings({ "unchecked" })
            Map<String, Map<String, Method>> workerMethods = (Map<String, Map<String, Method>>) dataStoreService
                    .get(ProviderServer.COMPONENT_NAME, "_workermethods");
            // If the service has no entry, the inner get runs on null, and the resulting exception
            // lands in the catch block as an unknown error.
            appServiceMethod = workerMethods.get(serviceName).get(methodKeyBuffer.toString());
            // An unknown method signature is reported as an unknown error carrying message 02412.
            if (appServiceMethod == null) {
                throw new NoSuchMethodException(LogCodes.getLog("02412",
                        methodName, serviceName));
            }

            //处理视察镜预绑定的方法。
            AmbushRPCUtil.processDataCollect(appServiceMethod, methodArg, "SYNC",
                null, true, true);
            ProxyResult proxyResult = RPCTransmitManager.judgeRequestProxyResult(appName);
            // A final copy is needed for the anonymous class, because appServiceMethod is still
            // read later in the finally block.
            final Method finalAppServiceMethod = appServiceMethod;
            CodeWrapper codeWrapper = new SimpleCodeWrapper(methodArg) {
                @Override
                public Object call() throws Exception {
                    // Whether to forward was decided once per request, per app, by
                    // RPCTransmitManager before the wrapper was built.
                    if (proxyResult.isProxy()) {
                        // This request's own timeout: the app's setting, else the default.
                        long appProxyTimeout = proxyTimeout;
                        try{
                            String proxy_timeout = SofaRuntimeAdapter.getAppProperty(appName, PROXY_TIMEOUT_TR, TRANSMIT_TIMEOUT_TR, null);
                            if (!Strings.isNullOrEmpty(proxy_timeout)) {
                                // A value that fails to parse is logged and the default
                                // proxyTimeout is kept.
                                appProxyTimeout = Long.valueOf(proxy_timeout);
                            }
                        } catch (Exception e) {
                            LOGGER.e(e, "02309", "tr", appProxyTimeout);
                        }
                        return proxyRequest(proxyResult.getProxyAddress(), request, finalAppServiceMethod, metadata, servicePOJO, methodArg, appProxyTimeout);
                    } else {
                        // An exception thrown by the service comes out of Method.invoke wrapped in
                        // InvocationTargetException, which the catch block treats as a business
                        // exception.
                        return finalAppServiceMethod.invoke(servicePOJO, methodArg);
                    }
                }
            };
            // The wrapper is run through AmbushRPCUtil with the service's unique id. Its result
            // becomes the app response.
            Object appResp = AmbushRPCUtil.invokeServer(codeWrapper, finalAppServiceMethod,
                    methodArg, "SYNC", metadata.getUniqueId());
            response.setAppResponse(appResp);
        } catch (Throwable t) { // 其它异常
            boolean isBizException = false;
            String errorType = null;
            RpcErrorType rpcErrorType;
            // The target's own exception is unwrapped and trimmed by cutCause. It is returned as
            // the app response, and no error message is set.
            if (t instanceof InvocationTargetException) {// 业务异常
                isBizException = true;
                errorType = "业务异常";
                rpcErrorType = RpcErrorType.BIZ_ERROR;
                Throwable bizException = t.getCause();
                cutCause(bizException);
                response.setAppResponse(bizException);
            } else {
                // Every other throwable, including lookup and proxy failures, is reported only
                // through an error message built from its text.
                errorType = "未知异常：" + t.getMessage();
                rpcErrorType = RpcErrorType.UNKNOWN_ERROR;
            }
            StringBuilder methodArgsBuilder = new StringBuilder();
            // Arguments are joined with commas, so [1, "a"] gives "1,a". A null or empty array
            // leaves the text empty.
            if (methodArg != null && methodArg.length > 0) {
                for (int i = 0; i < methodArg.length - 1; i++) {
                    methodArgsBuilder.append(methodArg[i]);
                    methodArgsBuilder.append(",");
                }
                methodArgsBuilder.append(methodArg[methodArg.length - 1]);
            }
            if (!isBizException) {
                response.setErrorMsg(LogCodes.getLog("02413",
                        serviceName, methodName, errorType, remoteHost, methodArgsBuilder
                                .toString()));
            }
            // The cast assumes the tracer already holds an RpcLogContext set up by
            // handleContextOnServiceRecv.
            RpcLogContext rpcLogContext = (RpcLogContext) TracerFactory.getRpcTracer()
                    .getLogContext();
            TracerFactory.getRpcTracer().reportServerError(request.getMethodArgSigs(), t,
                    rpcErrorType, rpcLogContext.getCurrentApp());
        } finally {
            // 恢复线程级ClassLoader
            Thread.currentThread().setContextClassLoader(cl);
            // Wall-clock duration, used only in the profile text. The threshold test below uses
            // the profiler's own duration instead.
            long duration = System.currentTimeMillis() - beginTime;
            Profiler.release();
            String config_threshold = SofaRuntimeAdapter.getAppProperty(appName, OLD_PROFILE_THRESHOLD, PROFILE_THRESHOLD, null);
            if (!Strings.isNullOrEmpty(config_threshold)) {
                // A configured value replaces the instance threshold before the comparison, so a
                // value of 100 profiles any call that takes more than 100.
                this.threshold = Integer.valueOf(config_threshold);
            }
            if (Profiler.getDuration() > this.threshold) {
                TracerFactory.getRpcTracer().profile(
                    "TR",
                    LogCodes.getLiteLog("00303", serviceName,
                        methodName, duration, remoteHost, Profiler.dump()));
            }
            // Clearing the profiler here keeps its entries out of the next request handled on this
            // thread.
            Profiler.reset();

            //处理视察镜后处理的方法。
            // appServiceMethod 为空可能是方法未找到
            String resultCode;
            // Result codes: "02" for an error response, "01" for a business exception returned as
            // the app response, "00" for success.
            if (response.isError()) {
                resultCode = "02";
            } else if (response.getAppResponse() instanceof Throwable) {
                resultCode = "01";
            } else {
                resultCode = "00";
            }

            AmbushRPCUtil.processDataCollect(appServiceMethod, methodArg, "SYNC",
                response.getAppResponse(), false, true);
            // Closes the server span opened by serverRecv in handleTraceContextOnServiceRecv.
            this.handleTraceContextOnServiceReturn(resultCode);
        }

        return response;
    }

    /**
     * Sends the same request to the proxy host on the service's own port. When no target URL can
     * be built, it invokes the local implementation instead.
     */
    private Object proxyRequest(String proxyAddress, RequestBase sofaRequest, Method appServiceMethod, ServiceMetadata metadata, Object servicePOJO, Object[] methodArg, long proxyTimeout) throws Exception {
        SofaRequest request = (SofaRequest) sofaRequest;
        String targetURL = "";
        boolean targetUrlIsOk = false;
        try {
            int port = metadata.getPublishPort("DEFAULT");
            String url = RpcUrlUtil.getTarget(port, metadata);
            String ip = url.split(":")[0];
            // Everything from the first colon of the local target is kept and prefixed with the
            // proxy address, so "host:12200" with proxy "p" becomes "p:12200".
            targetURL = proxyAddress + url.substring(ip.length());
            targetUrlIsOk = true;
        } catch (Exception e) {
            // A failed URL build is only logged. targetUrlIsOk stays false, so the call runs
            // locally below.
            LOGGER.e(e, "02310");
        }

        Object appResp = null;
        if (targetUrlIsOk) {
            // The per-app timeout from handleRequest0 bounds the synchronous remote call.
            RequestControlImpl control = new RequestControlImpl(proxyTimeout);
            try {
                Client client = ClientManager.getImpl().get("_SOFA",
                        RpcUrlUtil.formatTargetURL(targetURL));
                SofaResponse response = (SofaResponse)client.invokeWithSync(request, control);
                appResp = response.getAppResponse();
            } catch (Exception e) {
                LOGGER.e(e, "02311");
                // The exception is rethrown after logging. In handleRequest0 it is not an
                // InvocationTargetException, so it is reported as an unknown error.
                throw e;
            }
        } else {
            appResp = appServiceMethod.invoke(servicePOJO, methodArg);
        }
        return appResp;
    }

    /**
     * 获取服务接口发布配置
     * @param serviceName 服务名
     * @return 服务发布配置
     */
    private ServiceMetadata getServiceMetadata(String serviceName) {
        @SuppressWarnings({ "unchecked" })
        Map<String, ServiceMetadata> metadatas = (Map<String, ServiceMetadata>) dataStoreService.get(
            ProviderServer.COMPONENT_NAME, "_metadatas");
        // Returns null when no service is published under this unique name.
        return metadatas.get(serviceName);
    }

    /**
     * 获取业务代码的接口实现
     */
    private Object getWorker(String serviceName) {
        @SuppressWarnings({ "unchecked" })
        Map<String, Object> workers = (Map<String, Object>) dataStoreService.get(
            ProviderServer.COMPONENT_NAME, "_works");

        // The "_works" map may not be registered yet, and that is reported the same way as an
        // unknown service.
        if (workers == null) {
            return null;
        }
        return workers.get(serviceName);
    }

    /**
     * cut cause
     * @param bizException business exception
     */
    public void cutCause(Throwable bizException) {
        // Walks down to the deepest cause.
        Throwable rootCause = bizException;
        while (true) {
            if (null != rootCause.getCause()) {
                rootCause = rootCause.getCause();
            } else {
                break;
            }
        }

        // Only changes a chain with at least one cause. The outer exception keeps its type and
        // message, takes the root's stack trace, and points its cause at itself, which
        // Throwable.getCause reports as null. For example, A caused by B caused by C ends as A
        // with C's stack and no cause.
        if (rootCause != bizException) {
            bizException.setStackTrace(rootCause.getStackTrace());
            try {
                causeField.set(bizException, bizException);
            } catch (Exception e) {
                // If the reflective set fails, the stack trace has still been replaced and the
                // cause chain is left as it was.
                LOGGER.w(e, "03401");
            }

        }
    }

    /**
     * handle request context on service receive
     * @param invokeContext invoke context
     */
    public void handleContextOnServiceRecv(InvokeContext invokeContext, SofaRequest request, String callerUrl) {
        // Order matters here: serverRecv must create the log context before it is published as the
        // service context.
        this.handleTraceContextOnServiceRecv(invokeContext, request, callerUrl);
        RpcContextManager.setServiceContext((RpcLogContext) TracerFactory.getRpcTracer().getLogContext());
    }

    private void handleTraceContextOnServiceRecv(InvokeContext invokeContext, SofaRequest request, String callerUrl) {
        RpcTracer rpcTracer = TracerFactory.getRpcTracer();
        // The caller's trace context travels as a request property and is restored before the
        // server span is opened.
        Object ctxMap = request.getRequestProp("rpc_trace_context");
        rpcTracer.setLogContext(ctxMap);
        final String methodName = request.getMethodName();
        final String serviceName = request.getTargetServiceUniqueName();
        //查找服务接口发布配置
        final ServiceMetadata metadata = this.getServiceMetadata(serviceName);
        // The app name stays null when the service is not published, and the trace is still
        // recorded.
        final String appName = metadata == null ? null : metadata.getAppName();
        RpcLogContext rpcCtx = rpcTracer.serverRecv(serviceName, methodName);
        // serverRecv may return no context, and then none of these fields are set.
        if (rpcCtx != null) {
            rpcCtx.setCallerUrl(callerUrl);
            rpcCtx.setCurrentApp(appName);
            rpcCtx.setProtocol("TR");
            final Object processWaitTimeObject = invokeContext != null ? invokeContext.get("bolt.invoke.wait.time") : null;
            // Copied only when an invoke context exists and the value is exactly a Long.
            if (processWaitTimeObject != null && processWaitTimeObject.getClass() == Long.class) {
                rpcCtx.setProcessWaitTime((Long)processWaitTimeObject);
            }
        }
    }

    /**
     * report server return to tracer
     */
    public void handleTraceContextOnServiceReturn(String resultCode) {
        // Called from handleRequest0's finally block with the result code it computed.
        TracerFactory.getRpcTracer().serverReturn(resultCode);
    }
}
