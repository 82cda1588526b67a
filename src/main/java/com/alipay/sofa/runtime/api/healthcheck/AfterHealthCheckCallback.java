package com.alipay.sofa.runtime.api.healthcheck;

/**
 *  After all healthcheck executed , this interface will be called.
 */
public interface AfterHealthCheckCallback {

    /**
     * Takes no result and returns nothing; failure surfaces only as a thrown exception.
     */
    public void onHealthy() throws Exception;
}
