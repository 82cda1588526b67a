/*
 * Checked base type of the RPC layer's failures, which SofaTimeOutException extends; each
 * constructor hands its message and cause straight to Exception.
 */
package com.alipay.sofa.rpc.core.exception;

/**
 * A failure of the RPC layer.
 */
public class SofaRpcException extends Exception {

    private static final long serialVersionUID = -5430563823453474301L;

    public SofaRpcException(String message) {
        super(message);
    }

    public SofaRpcException(String message, Throwable cause) {
        super(message, cause);
    }

    public SofaRpcException(Throwable cause) {
        super(cause);
    }
}
