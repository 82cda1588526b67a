package com.alipay.sofa.runtime.spi.spring;

/**
 * A bean that is told the name of its application.
 */
public interface ApplicationNameAware {

    void setAppName(String appName);
}
