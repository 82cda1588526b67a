/*
 * A SofaRpcException subtype whose only constructor hands a message to the parent; with no other
 * state, callers can catch it apart from other SofaRpcException kinds.
 */
package com.alipay.sofa.rpc.addressing.sofarouter.exception;

import com.alipay.sofa.rpc.core.exception.SofaRpcException;

public class SofaRouterTargetURLsException extends SofaRpcException {

    private static final long serialVersionUID = 8923359890847623709L;

    public SofaRouterTargetURLsException(String msg) {
        super(msg);
    }

}
