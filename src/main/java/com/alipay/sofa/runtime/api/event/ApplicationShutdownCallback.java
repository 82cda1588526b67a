package com.alipay.sofa.runtime.api.event;

/**
 * Hook run after the application has stopped; it may throw.
 */
public interface ApplicationShutdownCallback {

    /**
     * Callback method when application stop success
     * @throws Exception if the callback fails
     */
    void shutdown() throws Exception;
}
