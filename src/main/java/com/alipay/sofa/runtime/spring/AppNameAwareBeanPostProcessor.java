/*
 * Passes the application name given at construction to every bean that implements
 * ApplicationNameAware, before that bean's init callbacks run; other beans pass through untouched.
 */
package com.alipay.sofa.runtime.spring;

import com.alipay.sofa.runtime.spi.spring.ApplicationNameAware;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * AppNameAware bean post processor, which will process ApplicationNameAware interface
 *
 *
 */
public class AppNameAwareBeanPostProcessor implements BeanPostProcessor {

    private String appName;

    public AppNameAwareBeanPostProcessor(String appName) {
        this.appName = appName;
    }

    /**
     * Returns the same bean instance in every case, so this processor never replaces or proxies a
     * bean.
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName)
                                                                               throws BeansException {

        if (bean instanceof ApplicationNameAware) {
            ((ApplicationNameAware) bean).setAppName(appName);
        }

        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName)
                                                                              throws BeansException {
        return bean;
    }
}
