// Stand-in for the tracer (com.alipay.common.tracer): its failure.
package com.alipay.common.tracer;

public class TracerException extends Exception {

    private static final long serialVersionUID = 1L;

    public TracerException(String message) {
        super(message);
    }
}
