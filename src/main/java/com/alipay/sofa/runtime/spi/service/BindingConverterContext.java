/*
 * Carries what a binding converter needs about the bean it converts for: the Spring context, the
 * application name, the bean id and the binding direction. The constructor sets every field, and
 * the class only reads them afterwards.
 */
package com.alipay.sofa.runtime.spi.service;

import org.springframework.context.ApplicationContext;

/**
 * What a binding converter knows of the service or reference it converts for.
 */
public class BindingConverterContext {

    private ApplicationContext applicationContext;

    /**
     * True for a reference (in binding) and false for a published service (out binding), in the
     * sense BindingAdapter uses.
     */
    private boolean            inBinding;

    private String             appName;

    private String             beanId;

    public BindingConverterContext(ApplicationContext applicationContext, boolean inBinding,
                                   String appName, String beanId) {
        this.applicationContext = applicationContext;
        this.inBinding = inBinding;
        this.appName = appName;
        this.beanId = beanId;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public boolean isInBinding() {
        return inBinding;
    }

    public String getAppName() {
        return appName;
    }

    public String getBeanId() {
        return beanId;
    }
}
