/*
 * Registers each bean with the health check callback manager under this processor's application
 * name, once for each callback interface it implements. This happens before the bean's init
 * callbacks run.
 */
package com.alipay.sofa.runtime.spring;

import com.alipay.sofa.runtime.api.healthcheck.AfterHealthCheckCallback;
import com.alipay.sofa.runtime.api.healthcheck.EagerActivateComponentHealthCheckCallback;
import com.alipay.sofa.runtime.api.healthcheck.HealthCheckCallback;
import com.alipay.sofa.runtime.api.healthcheck.LazyActivateComponentHealthCheckCallback;
import com.alipay.sofa.runtime.health.HealthCheckCallbackManager;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * {@link HealthCheckCallback} bean post processor
 * <p>
 * which will register the bean to the {@link HealthCheckCallbackManager} if implemented
 * {@link HealthCheckCallback} interface
 *
 *
 */
public class HealthCheckCallbackBeanPostProcessor implements BeanPostProcessor {

    private String appName;

    public HealthCheckCallbackBeanPostProcessor(String appName) {
        this.appName = appName;
    }

    /**
     * The checks are independent rather than else-if, so one bean implementing several interfaces
     * is added to each matching list. The bean itself is returned unchanged.
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName)
                                                                               throws BeansException {
        if (bean instanceof HealthCheckCallback) {
            // Registration happens before initialization, so a callback can be listed before its
            // own init methods have run.
            HealthCheckCallbackManager.addHealthCallback(appName, (HealthCheckCallback) bean);
        }

        if (bean instanceof EagerActivateComponentHealthCheckCallback) {
            HealthCheckCallbackManager.addEagerActivateComponentHealthCheckCallback(appName,
                (EagerActivateComponentHealthCheckCallback) bean);
        }
        
        if (bean instanceof LazyActivateComponentHealthCheckCallback) {
            HealthCheckCallbackManager.addLazyActivateComponentHealthCheckCallback(appName,
                    (LazyActivateComponentHealthCheckCallback) bean);
        }

        if (bean instanceof AfterHealthCheckCallback) {
            HealthCheckCallbackManager.addAfterHealthCheckCallback(appName, (AfterHealthCheckCallback) bean);
        }
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName)
                                                                              throws BeansException {
        return bean;
    }

}
