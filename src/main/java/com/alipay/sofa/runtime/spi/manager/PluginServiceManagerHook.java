package com.alipay.sofa.runtime.spi.manager;

import com.alipay.sofa.runtime.spi.binding.BindingAdapter;
import com.alipay.sofa.runtime.spi.service.BindingConverter;
import com.alipay.sofa.runtime.spi.service.ReferencePostProcessor;
import com.alipay.sofa.runtime.spi.spring.SofaBeanFactoryPostProcessor;

import java.util.List;

import org.springframework.beans.factory.xml.BeanDefinitionParser;

/**
 * Hook to modify PluginServiceManager
 */
public interface PluginServiceManagerHook {

    //自己定义扩展实现收集
    List<BindingAdapter> createBindingAdapterManagers();

    //自己定义扩展实现收集
    List<SofaBeanFactoryPostProcessor> createSofaBeanFactoryPostProcessors();

    //自己定义扩展实现收集
    List<ReferencePostProcessor> createReferencePostProcessors();

    //自己定义扩展实现收集
    List<BindingConverter> createBindingConverters();

    //自己定义扩展实现收集
    List<BeanDefinitionParser> createBeanDefinitionParsers();
}
