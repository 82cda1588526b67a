package com.alipay.sofa.runtime.spring.parser;

import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionDecorator;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Handles async-init="true" on a bean: its init method is marked to run on the async executor.
 */
public class AsyncInitBeanDefinitionDecorator implements BeanDefinitionDecorator {

    /** Bean definition attribute holding the name of the init method to run asynchronously. */
    public static final String ASYNC_INIT_METHOD_NAME = "async-init-method-name";

    private final String       appName;

    public AsyncInitBeanDefinitionDecorator(String appName) {
        this.appName = appName;
    }

    @Override
    public BeanDefinitionHolder decorate(Node node, BeanDefinitionHolder definition,
                                         ParserContext parserContext) {
        if (Boolean.parseBoolean(((Attr) node).getValue())) {
            AbstractBeanDefinition beanDefinition = (AbstractBeanDefinition) definition
                .getBeanDefinition();
            beanDefinition.setAttribute(ASYNC_INIT_METHOD_NAME, beanDefinition.getInitMethodName());
        }
        return definition;
    }

    public String getAppName() {
        return appName;
    }
}
