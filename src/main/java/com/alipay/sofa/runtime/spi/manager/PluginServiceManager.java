/*
 * Looks up, per application name, the registries of plugin services: binding adapters, binding
 * converters, bean definition parsers, bean factory and reference post-processors, and service
 * proxy finders. Each getter takes only the application name.
 */
package com.alipay.sofa.runtime.spi.manager;

import com.alipay.sofa.runtime.spi.binding.BindingAdapterManager;
import com.alipay.sofa.runtime.spi.service.BindingConverterFactory;
import com.alipay.sofa.runtime.spi.spring.BeanDefinitionParserRegistry;

/**
 * 插件服务管理器
 * 按应用获取binding adapter、converter等插件服务的管理器
 */
public interface PluginServiceManager {

    /**
     * 取出一个应用的Binding Adapter 的管理器
     */
    BindingAdapterManager getBindingAdapterManager(String appName);

    /**
     * Returns the post-processor manager registered for the given application.
     */
    SofaBeanFactoryPostProcessorManager getSofaBeanFactoryPostProcessorManager(String appName);

    ReferencePostProcessorManager getReferencePostProcessorManager(String appName);

    /**
     * 取出一个应用的Binding converter 工厂
     */
    BindingConverterFactory getBindingConverterFactory(String appName);

    BeanDefinitionParserRegistry getBeanDefinitionParserRegistry(String appName);

    ServiceProxyFinderManager getServiceProxyFinderManager(String appName);
}
