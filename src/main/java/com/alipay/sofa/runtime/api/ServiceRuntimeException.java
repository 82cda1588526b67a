package com.alipay.sofa.runtime.api;

/**
 * Unchecked exception thrown when a service or component fails at run time.
 */
public class ServiceRuntimeException extends RuntimeException {

    public ServiceRuntimeException(String message) {
        super(message);
    }

    public ServiceRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
