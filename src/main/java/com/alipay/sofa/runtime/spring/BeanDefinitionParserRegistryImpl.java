/*
 * Holds the bean definition parsers supplied at construction and hands them out as a set.
 */
package com.alipay.sofa.runtime.spring;

import com.alipay.sofa.runtime.spi.spring.BeanDefinitionParserRegistry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.xml.BeanDefinitionParser;

/**
 * {@link BeanDefinitionParserRegistry} 默认实现
 *
 *
 */
public class BeanDefinitionParserRegistryImpl implements BeanDefinitionParserRegistry {

    /**
     * Duplicate parsers, as judged by their equals method, collapse to one entry.
     */
    private final Set<BeanDefinitionParser> beanDefinitionParsers = new HashSet<>();

    public BeanDefinitionParserRegistryImpl(List<BeanDefinitionParser> beanDefinitionParsers) {
        this.beanDefinitionParsers.addAll(beanDefinitionParsers);
    }

    @Override
    public Set<BeanDefinitionParser> getBeanDefinitionParsers() {
        // Returns the live internal set, so changes made by a caller show in later calls.
        return beanDefinitionParsers;
    }

}
