/*
 * Holds the logger names that SofaLogger passes to SofaLoggerFactory, plus a log space name.
 * Interface fields are implicitly public, static and final.
 */
package com.alipay.sofa.runtime.log;

public interface LogConstant {
    static final String SOFA_DEFAULT_LOGGER_NAME    = "com.alipay.sofa";

    static final String SOFA_BINDING_LOGGER_NAME    = "SOFA-BINDING-LOGGER";

    static final String JVM_MONITOR_DIGEST_LOGGER_NAME = "JVM-MONITOR-DIGEST-LOGGER";

    static final String SYSTEM_DIGEST_LOGGER_NAME   = "system-info-digest";

    public static final String SOFA_LOG_SPACE          = "com.alipay.sofa.runtime";
}
