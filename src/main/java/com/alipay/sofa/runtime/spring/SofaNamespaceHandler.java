/*
 * Spring XML namespace handler that wires tag parsers and the async-init attribute decorator for
 * one application. When Spring calls init, it asks the registry creator for the parsers belonging
 * to appName. Each parser that implements TagNameSupport is registered under the tag it names.
 * Then an async-init attribute decorator bound to the same application is added. appName must
 * therefore be set before init runs.
 */
package com.alipay.sofa.runtime.spring;

import com.alipay.sofa.runtime.spi.spring.BeanDefinitionParserRegistry;
import com.alipay.sofa.runtime.spi.spring.BeanDefinitionParserRegistryCreator;
import com.alipay.sofa.runtime.spi.spring.TagNameSupport;
import com.alipay.sofa.runtime.spring.parser.AsyncInitBeanDefinitionDecorator;

import java.util.Set;

import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * {@link NamespaceHandlerSupport} 默认实现
 *
 *
 */
public class SofaNamespaceHandler extends NamespaceHandlerSupport {

    private String appName;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Parsers are registered before decorators; the decorator is still added even when no parsers
     * are found.
     */
    @Override
    public void init() {
        registerBeanDefinitionParsers();
        registerBeanDefinitionDecorators();
    }

    private void registerBeanDefinitionParsers() {
        BeanDefinitionParserRegistry beanDefinitionParserRegistry = BeanDefinitionParserRegistryCreator.BeanDefinitionParserRegistryCreatorProducer
            .getBeanDefinitionParserRegistryCreator()
            .createBeanDefinitionParserRegistry(appName);
        Set<BeanDefinitionParser> beanDefinitionParsers = beanDefinitionParserRegistry
            .getBeanDefinitionParsers();
        // A null parser set leaves no tags registered, but this method then just returns without
        // failing.
        if (beanDefinitionParsers == null) {
            return;
        }

        for (BeanDefinitionParser beanDefinitionParser : beanDefinitionParsers) {
            //需要实现TagNameSupport接口，明确知道自己处理的tag名字
            if (!(beanDefinitionParser instanceof TagNameSupport)) {
                // Parsers that cannot name their own tag are skipped silently rather than
                // rejected.
                continue;
            }
            String tagName = ((TagNameSupport) beanDefinitionParser).supportTagName();
            // If two parsers report the same tag name, the later one in set iteration order is the
            // one registered.
            registerBeanDefinitionParser(tagName, beanDefinitionParser);
        }
    }

    private void registerBeanDefinitionDecorators() {
        registerBeanDefinitionDecoratorForAttribute("async-init",
            new AsyncInitBeanDefinitionDecorator(appName));
    }
}
