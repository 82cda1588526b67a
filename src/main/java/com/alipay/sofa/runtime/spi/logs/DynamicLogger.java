package com.alipay.sofa.runtime.spi.logs;

import org.apache.log4j.Logger;

/**
 * A logger that writes to its own file, made by DynamicLogManager.
 */
public class DynamicLogger {

    private final Logger logger;

    public DynamicLogger(Logger logger) {
        this.logger = logger;
    }

    public void info(String message) {
        logger.info(message);
    }
}
