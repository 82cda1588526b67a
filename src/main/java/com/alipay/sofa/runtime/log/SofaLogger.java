/*
 * Creates the runtime's shared SLF4J loggers once, when the class is initialised, by passing each
 * name from LogConstant to SofaLoggerFactory. Code such as Log4j2Drm logs through these static
 * fields instead of creating its own loggers.
 */
package com.alipay.sofa.runtime.log;

import org.slf4j.Logger;

/**
 * Each field is fixed when the class loads, so SofaLoggerFactory must already be able to serve
 * loggers at that point.
 */
public class SofaLogger {
    /** Default Runtime logger. */
    public static final Logger DEFAULT_LOG          = SofaLoggerFactory
                                                        .getLogger(LogConstant.SOFA_DEFAULT_LOGGER_NAME);
    /** Binding Runtime logger */
    public static final Logger BINDING_LOG          = SofaLoggerFactory
                                                        .getLogger(LogConstant.SOFA_BINDING_LOGGER_NAME);
    /** JVM monitor digest logger */
    public static final Logger JVM_MONITOR_LOG      = SofaLoggerFactory
                                                        .getLogger(LogConstant.JVM_MONITOR_DIGEST_LOGGER_NAME);
    /** system info digest*/
    public static final Logger SYSTEM_DIGEST_LOG = SofaLoggerFactory.getLogger(LogConstant.SYSTEM_DIGEST_LOGGER_NAME);
}
