package com.alipay.sofa.runtime.api.healthcheck;

/**
 * {@code LazyActivateComponentHealthCheckCallback} for healthcheck of lazy-activate component.
 * 
 */
public interface LazyActivateComponentHealthCheckCallback {

    /**
     * health check logic.
     *
     * @return {@code Result}
     * @throws Exception exception
     */
    Result isLazyActivateComponentHealthy() throws Exception;

    /**
     * LazyActivate component healthy id.
     *
     * @return {@code String}
     */
    String lazyActivateComponentHealthyId();
}
