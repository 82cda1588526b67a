package com.alipay.sofa.rpc.log;

import org.slf4j.LoggerFactory;

/**
 * Gives the RPC parts' loggers, by class or by name (e.g. "RPC-REGISTRY", "SOFA-ROUTER").
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(LoggerFactory.getLogger(clazz));
    }

    public static Log getLog(String name) {
        return new Log(LoggerFactory.getLogger(name));
    }
}
