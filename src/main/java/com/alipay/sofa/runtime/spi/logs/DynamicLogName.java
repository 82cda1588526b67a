package com.alipay.sofa.runtime.spi.logs;

import com.google.common.base.Strings;

/**
 * Name of a dynamic log: its key, and the file it writes to unless configured otherwise.
 */
public class DynamicLogName {

    public static final DynamicLogName BOOT_LOG = new DynamicLogName("boot", "sofa-boot.log");

    private final String               key;

    private final String               defaultLogFileName;

    public DynamicLogName(String key, String defaultLogFileName) {
        this.key = key;
        this.defaultLogFileName = defaultLogFileName;
    }

    public String getKey() {
        return key;
    }

    public String getDefaultLogFileName() {
        return defaultLogFileName;
    }

    /**
     * @return the configured file name, or the default one when none is configured
     */
    public String getDefaultLogFileName(String fileName) {
        return Strings.isNullOrEmpty(fileName) ? defaultLogFileName : fileName;
    }
}
