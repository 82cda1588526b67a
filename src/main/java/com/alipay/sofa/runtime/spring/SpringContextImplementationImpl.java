/*
 * Presents a Spring application context as a component implementation whose target is the context
 * itself. The context is reported as non-factory, eager and not singleton, and validation accepts
 * every context.
 */
package com.alipay.sofa.runtime.spring;

import com.alipay.sofa.runtime.api.ServiceValidationException;
import com.alipay.sofa.runtime.spi.component.Implementation;

import org.springframework.context.ApplicationContext;

/**
 * A Spring Implementation of {@link Implementation}
 *
 *
 */
public class SpringContextImplementationImpl implements Implementation {
    private ApplicationContext applicationContext;

    public SpringContextImplementationImpl(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public String getName() {
        return applicationContext.getDisplayName();
    }

    @Override
    public Object getTarget() {
        return applicationContext;
    }

    @Override
    public void setTarget(Object target) {
        // A target that is not an ApplicationContext fails here with a ClassCastException.
        this.applicationContext = (ApplicationContext) target;
    }

    @Override
    public Class<?> getTargetClass() {
        return ApplicationContext.class;
    }

    @Override
    public boolean isFactory() {
        return false;
    }

    /**
     * Intentionally empty, so validation never throws.
     */
    @Override
    public void validate() throws ServiceValidationException {

    }

    @Override
    public boolean isLazyInit() {
        return false;
    }

    @Override
    public boolean isSingleton() {
        return false;
    }

}
