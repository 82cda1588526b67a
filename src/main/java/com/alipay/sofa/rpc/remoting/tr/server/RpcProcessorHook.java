package com.alipay.sofa.rpc.remoting.tr.server;

import com.alipay.remoting.AsyncContext;
import com.alipay.remoting.BizContext;
import com.alipay.sofa.rpc.core.request.SofaRequest;

/**
 * RpcProcessor of hooks.
 */
public interface RpcProcessorHook {

    /**
     * Set rpc processor.
     * @param rpcProcessor
     */
    void setRpcProcessor(RpcProcessor rpcProcessor);

    /**
     * handleRequest of rpc processor
     * @param bizCtx
     * @param asyncCtx
     * @param request
     */
    void handleRequest(BizContext bizCtx, AsyncContext asyncCtx, SofaRequest request);
}
