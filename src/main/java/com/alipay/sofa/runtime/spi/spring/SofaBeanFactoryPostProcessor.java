package com.alipay.sofa.runtime.spi.spring;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;

/**
 * A bean factory post processor that the runtime adds to every module's context.
 */
public interface SofaBeanFactoryPostProcessor extends BeanFactoryPostProcessor {
}
