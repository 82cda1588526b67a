/*
 * Computes the DRM log directory from system properties, and the result always ends in a file
 * separator; the class is marked deprecated.
 */
package com.alipay.drm.client.logger;

import java.io.File;

/**
 * 日志输出
 *
 */
@Deprecated
public class DrmDynamicLogManager {
    public static final String USER_HOME = "user.home";

    public static final String CONVERSION_PATTERN = "%d %-5p %m%n";
    public static final String DAY_DATE_PATTERN = "'.'yyyy-MM-dd";
    public static final String LAYOUT_PATTERN = "%d [%t] - %m%n";
    public static final String DAILY_APPENDER_NAME = "_DAILY_APPENDER_NAME";

    public static String getLogFilePath() {
        // The properties are read on every call, so a change made at runtime affects the next
        // call.
        String loggerRootPath = System.getProperty("loggingRoot");

        String logPath;
        // 1.recommend to set up logging process through loggingRoot
        if (loggerRootPath != null && !loggerRootPath.isEmpty()) {
            // A non-empty loggingRoot takes precedence and gets a drm subfolder, for example
            // /data/logs gives /data/logs/drm/.
            if (!loggerRootPath.endsWith(File.separator)) {
                loggerRootPath += File.separator;
            }
            logPath = loggerRootPath + "drm" + File.separator;
        } else {
            // Otherwise user.home is used, falling back to /home/admin when it is unset or empty;
            // for example /home/app gives /home/app/logs/drm/.
            String userHome = System.getProperty(USER_HOME);
            if (userHome == null || userHome.isEmpty()) {
                // default is admin
                userHome = "/home/admin";
            }
            if (!userHome.endsWith(File.separator)) {
                userHome += File.separator;
            }
            logPath = userHome + "logs" + File.separator + "drm"
                      + File.separator;
        }
        return logPath;
    }
}
