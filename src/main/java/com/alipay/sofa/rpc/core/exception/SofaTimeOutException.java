package com.alipay.sofa.rpc.core.exception;

/**
 * A call that got no response in its time.
 */
public class SofaTimeOutException extends SofaRpcException {

    private static final long serialVersionUID = 2397183532683935346L;

    public SofaTimeOutException(String message, Throwable cause) {
        super(message, cause);
    }
}
