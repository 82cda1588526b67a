/*
 * Gives a component or binding one application's name, class loader, configuration and component
 * manager, plus dynamic loggers looked up by DynamicLogName.
 */
package com.alipay.sofa.runtime.spi.component;

import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.alipay.sofa.runtime.spi.logs.DynamicLogName;
import com.alipay.sofa.runtime.spi.logs.DynamicLogger;

/**
 * What the runtime knows of one application.
 */
public interface SofaRuntimeContext {

    String getAppName();

    ClassLoader getAppClassLoader();

    boolean isDynamicModule();

    AppConfiguration getAppConfiguration();

    ComponentManager getComponentManager();

    DynamicLogger getDynamicLogger(DynamicLogName dynamicLogName);
}
