package com.alipay.drm.client.logspace.log.logger;

import org.slf4j.Logger;

/**
 * Hands the client's log calls on to an slf4j logger; info takes any object (the log contexts
 * print themselves).
 */
public class DrmLoggerProxy {

    private final Logger logger;

    public DrmLoggerProxy(Logger logger) {
        this.logger = logger;
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void debug(String msg) {
        logger.debug(msg);
    }

    public void info(Object msg) {
        if (logger.isInfoEnabled()) {
            logger.info(String.valueOf(msg));
        }
    }

    public void warn(String msg) {
        logger.warn(msg);
    }

    public void warn(String msg, Throwable t) {
        logger.warn(msg, t);
    }

    public void error(String msg) {
        logger.error(msg);
    }

    public void error(String msg, Throwable t) {
        logger.error(msg, t);
    }
}
