package com.alipay.sofa.runtime.spi.spring;

/**
 * A parser that names the XML element it parses.
 */
public interface TagNameSupport {

    String supportTagName();
}
