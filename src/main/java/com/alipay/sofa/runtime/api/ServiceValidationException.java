package com.alipay.sofa.runtime.api;

/**
 * Thrown when a component's implementation is not valid.
 */
public class ServiceValidationException extends Exception {

    public ServiceValidationException(String message) {
        super(message);
    }
}
