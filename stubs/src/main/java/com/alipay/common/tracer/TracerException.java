/* Stand-in for the outside tracer library (not served by any registry): its failure. */
package com.alipay.common.tracer;

public class TracerException extends Exception {

    private static final long serialVersionUID = 1L;

    public TracerException(String message) {
        super(message);
    }
}
