/*
 * Checked exception pairing a message with its cause, declared by the init methods.
 */
package com.alipay.sofa.security.exception;

public class IdentityInitException extends Exception{
    public IdentityInitException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
}
