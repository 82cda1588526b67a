package com.alipay.sofa.runtime.spi.spring;

import java.util.Set;

import org.springframework.beans.factory.xml.BeanDefinitionParser;

/**
 * The XML element parsers of one application.
 */
public interface BeanDefinitionParserRegistry {

    Set<BeanDefinitionParser> getBeanDefinitionParsers();
}
