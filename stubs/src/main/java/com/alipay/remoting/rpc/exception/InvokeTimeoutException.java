/* Stand-in for the outside bolt remoting library (not served by any registry): no response within the call's timeout. */
package com.alipay.remoting.rpc.exception;

import com.alipay.remoting.exception.RemotingException;

public class InvokeTimeoutException extends RemotingException {

    private static final long serialVersionUID = 1L;

    public InvokeTimeoutException(String message) {
        super(message);
    }
}
