/*
 * Signals a routing failure as a SofaRpcException that carries only a message and adds no state or
 * behaviour of its own.
 */
package com.alipay.sofa.rpc.addressing.sofarouter.exception;

import com.alipay.sofa.rpc.core.exception.SofaRpcException;

/**
 * 路由异常
 */
public class SofaRouterException extends SofaRpcException {

    private static final long serialVersionUID = 2114401455521080605L;

    public SofaRouterException(String msg) {
        super(msg);
    }

}
