package com.alipay.sofa.rpc.core.exception;

/**
 * No address could be found for a call.
 */
public class SofaRouteException extends SofaRpcException {

    private static final long serialVersionUID = -1874513853093837432L;

    public SofaRouteException(String message) {
        super(message);
    }
}
