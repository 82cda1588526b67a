/*
 * Server-side processor that receives SofaRequest objects from the remoting layer and sends back
 * the response. The static block runs once when the class loads, before any instance is built: it
 * registers one shared serializer for both the request and response class names and registers the
 * tr protocol. Each request goes either to an optional injected hook, which is handed the
 * RpcProcessor first, or straight to RpcProcessor, whose result is sent through the AsyncContext.
 * Requests run on the business thread pool, which is looked up lazily from DataStoreService under
 * the provider server's "_threadpool" key, where NIOProviderServer.initServer stores it.
 */
package com.alipay.sofa.rpc.remoting.tr.server;

import com.alipay.remoting.AsyncContext;
import com.alipay.remoting.BizContext;
import com.alipay.remoting.CustomSerializerManager;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.rpc.protocol.AsyncUserProcessor;
import com.alipay.remoting.rpc.protocol.Protocols;
import com.alipay.remoting.rpc.tr.protocol.TrCustomProcessor;
import com.alipay.remoting.rpc.tr.protocol.TrProtocol;
import com.alipay.sofa.rpc.core.DataStoreService;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.remoting.spi.ProviderServer;
import com.alipay.sofa.rpc.remoting.spi.RpcUrl;
import com.alipay.sofa.rpc.remoting.tr.codec.SofaRpcSerialization;
import com.alipay.sofa.rpc.remoting.tr.codec.TrSerializationWrapper;
import com.google.inject.Inject;
import com.taobao.remoting.serialize.SerializationUtil;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 服务端处理器
 */
public class BoltProcessor extends AsyncUserProcessor<SofaRequest> implements TrCustomProcessor<SofaRequest> {
    private static final Log LOGGER = LogFactory.getLog(BoltProcessor.class);

    @Inject
    private DataStoreService dataStoreService;

    @Inject
    private RpcProcessor rpcProcessor;

    /**
     * Optional injection, so this stays null when no hook is bound; handleRequest checks for null
     * to pick its path.
     */
    @Inject(optional = true)
    private RpcProcessorHook rpcProcessorHook;

    /**
     * The executor service.
     */
    private volatile ExecutorService executorService;

    static {
        // A single SofaRpcSerialization instance serves both SofaRequest and SofaResponse, so both
        // directions share one serializer.
        SofaRpcSerialization rpcSerialization = new SofaRpcSerialization();
        CustomSerializerManager.registerCustomSerializer(SofaRequest.class.getName(), rpcSerialization);
        CustomSerializerManager.registerCustomSerializer(SofaResponse.class.getName(), rpcSerialization);

        // 注册tr协议
        Protocols.registerProtocol(RpcUrl.TR_PROTOCOL, new TrProtocol());
    }

    /**
     * Guice calls this method on injection; every custom key of every wrapper is mapped to that
     * wrapper's custom serialization.
     */
    @Inject
    public void setSerializations(Set<TrSerializationWrapper> serializations) {
        for (TrSerializationWrapper serialization : serializations) {
            for (String customKey : serialization.getCustomKeys()) {
                SerializationUtil.addCustom(customKey, serialization.getCustomSerialization());
            }
        }
    }

    /**
     * The request class name this processor declares interest in, which matches the class name the
     * serializer is registered under above.
     */
    public String interest() {
        return SofaRequest.class.getName();
    }

    @Override
    public void handleRequest(BizContext bizContext, AsyncContext asyncContext, SofaRequest request) {
        String callerUrl = bizContext.getRemoteHost();
        InvokeContext invokeContext = bizContext.getInvokeContext();

        // With a hook present, the hook gets the current RpcProcessor before every request and
        // becomes responsible for sending the response itself.
        if (rpcProcessorHook != null) {
            rpcProcessorHook.setRpcProcessor(rpcProcessor);
            rpcProcessorHook.handleRequest(bizContext, asyncContext, request);
        } else {
            // 处理调用端透传到服务端的数据
            rpcProcessor.handleContextOnServiceRecv(invokeContext, request, callerUrl);
            // The response is computed on the current thread, which is an executor thread, and
            // sent only once handleRequest0 returns.
            asyncContext.sendResponse(rpcProcessor.handleRequest0(request, callerUrl));
        }
    }

    @Override
    public ExecutorService getExecutor() {
        // The lookup is lazy because the pool may not be stored yet; until it is, this returns
        // null and the lookup is retried on the next call. The field is volatile so a pool found
        // by one thread is visible to other threads.
        if (executorService == null) {
            executorService = (ThreadPoolExecutor) dataStoreService.get(ProviderServer.COMPONENT_NAME,
                    "_threadpool");
        }
        return executorService;
    }

    @Override
    public Object onRejectedExecutionException(SofaRequest appRequest) {
        final SofaResponse sofaResponse = new SofaResponse();
        sofaResponse.setErrorMsg(LogCodes.getLog("02408"));
        LOGGER.e("02408");
        return sofaResponse;
    }
}
