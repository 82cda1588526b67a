package com.alipay.sofa.runtime.spi.spring;

/**
 * A resource that knows the application it belongs to.
 */
public interface AppNameAwareResource {

    String getAppName();
}
