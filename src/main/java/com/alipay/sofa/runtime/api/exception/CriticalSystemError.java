package com.alipay.sofa.runtime.api.exception;

/**
 * Part of the SOFABoot Public API. Thrown to indicate that a critical system error has occurred. 
 */
@Deprecated
public class CriticalSystemError extends Error {

    /**
     * Extends Error, so it is unchecked and passes through catch (Exception) blocks; keep the
     * serial id fixed so serialized instances stay readable.
     */
    private static final long serialVersionUID = -5898511057957320305L;

    /**
     * Constructor.
     */
    public CriticalSystemError() {
        super();
    }

    /**
     * Constructor.
     * 
     * @param message the message
     */
    public CriticalSystemError(String message) {
        super(message);
    }

    /**
     * Constructor.
     * 
     * @param message the message
     * @param cause the cause
     */
    public CriticalSystemError(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor.
     * 
     * @param cause the cause
     */
    public CriticalSystemError(Throwable cause) {
        super(cause);
    }

}
