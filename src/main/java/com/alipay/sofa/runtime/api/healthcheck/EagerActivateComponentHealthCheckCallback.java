package com.alipay.sofa.runtime.api.healthcheck;

/**
 * {@code EagerActivateComponentHealthCheckCallback} for healthcheck of Eager-Activate component.
 * 
 */
public interface EagerActivateComponentHealthCheckCallback {

    /**
     * health check logic.
     *
     * @return {@code Result}
     * @throws Exception exception
     */
    Result isEagerActivateComponentHealthy() throws Exception;

    /**
     * EagerActivate component healthy id.
     *
     * @return {@code String}
     */
    String eagerActivateComponentHealthyId();
}
