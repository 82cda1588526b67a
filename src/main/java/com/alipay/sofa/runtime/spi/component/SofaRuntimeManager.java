package com.alipay.sofa.runtime.spi.component;

/**
 * Runtime manager of one application.
 */
public interface SofaRuntimeManager {

    SofaRuntimeContext getSofaRuntimeContext();

    ComponentManager getComponentManager();

    /**
     * @return the name of the method that initialises the bean asynchronously, or null
     */
    String getAsyncInitMethodName(String moduleName, String beanName);
}
