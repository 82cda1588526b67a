package com.alipay.sofa.rpc.api.callback;

import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.RequestBase;

/**
 * Rpc response callback
 * 
 */
public interface SofaResponseCallback {

    /**
     * functional logic
     * @param appResponse Response only
     * @param methodName
     * @param rpcRequest
     */
    void onAppResponse(Object appResponse, String methodName, RequestBase rpcRequest);

    /**
     * application exception in server side or client side
     * @param throwable Exception only
     * @param methodName
     * @param rpcRequest
     */
    void onAppException(Throwable throwable, String methodName, RequestBase rpcRequest);

    /**
     * RPC exception
     * @param rpcException SofaRpcException
     * @param methodName
     * @param rpcRequest
     */
    void onSofaException(SofaRpcException rpcException, String methodName, RequestBase rpcRequest);

}
