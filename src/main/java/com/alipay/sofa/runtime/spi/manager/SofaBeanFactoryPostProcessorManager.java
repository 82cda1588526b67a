/*
 * Exposes the bean factory post-processors one manager holds as a single list.
 */
package com.alipay.sofa.runtime.spi.manager;

import com.alipay.sofa.runtime.spi.spring.SofaBeanFactoryPostProcessor;

import java.util.List;

/**
 * SofaBeanFactoryPostProcessor 管理器
 */
public interface SofaBeanFactoryPostProcessorManager {
    List<SofaBeanFactoryPostProcessor> getSofaBeanFactoryPostProcessors();
}
