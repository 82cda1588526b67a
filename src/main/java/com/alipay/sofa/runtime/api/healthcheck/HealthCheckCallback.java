package com.alipay.sofa.runtime.api.healthcheck;

/**
 * @see Result
 */
public interface HealthCheckCallback {

    /**
     * health check logic.
     *
     * @return {@code Result}
     * @throws Exception exception
     */
    public Result isHealthy() throws Exception;

    /**
     * HealthCheckCallback id, should be unique.
     *
     * @return callback id
     */
    public String getId();

}
