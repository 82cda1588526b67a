package com.alipay.sofa.runtime.api.event;

/**
 * Hook run after the application has started; it may throw.
 */
public interface ApplicationStartupCallback {

    /**
     * Callback method when application startup success
     * @throws Exception if the callback fails
     */
    void startup() throws Exception;
}
