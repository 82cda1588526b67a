/*
 * Hands each bean that implements LazyActivateBean to the runtime callback service before its init
 * callbacks run, and returns every bean unchanged.
 */
package com.alipay.sofa.runtime.spring;

import com.alipay.sofa.runtime.api.component.LazyActivateBean;
import com.alipay.sofa.runtime.spi.component.RuntimeCallbackService;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * {@link LazyActivateBean} bean post processor
 * <p>
 * which will register the bean to the {@link RuntimeCallbackService} if implemented {@link LazyActivateBean} interface
 *
 *
 */
public class LazyActivateBeanPostProcessor implements BeanPostProcessor {
    private RuntimeCallbackService runtimeCallbackService;

    public LazyActivateBeanPostProcessor(RuntimeCallbackService runtimeCallbackService) {
        this.runtimeCallbackService = runtimeCallbackService;
    }

    /**
     * Registration uses the raw bean passed in, before any later processor could wrap it.
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName)
                                                                               throws BeansException {
        if (bean instanceof LazyActivateBean) {
            runtimeCallbackService.registerLazyActivateBean((LazyActivateBean) bean);
        }
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName)
                                                                              throws BeansException {
        return bean;
    }
}
