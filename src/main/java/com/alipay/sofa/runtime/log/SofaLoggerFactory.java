/*
 * Hands out SLF4J loggers by name, delegating straight to LoggerFactory.
 */
package com.alipay.sofa.runtime.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the runtime's loggers.
 */
public class SofaLoggerFactory {

    public static Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }
}
