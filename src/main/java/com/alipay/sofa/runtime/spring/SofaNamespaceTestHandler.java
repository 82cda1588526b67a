/*
 * Sets a fixed application name so the handler works without outside configuration.
 */
package com.alipay.sofa.runtime.spring;

/**
 * Only for Test Spring
 */
public class SofaNamespaceTestHandler extends SofaNamespaceHandler {

    public SofaNamespaceTestHandler() {
        super();
        setAppName("default_appName");
    }
}
