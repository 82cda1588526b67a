/*
 * Lets DRM change Log4j2 logger levels inside a running application. The constructor looks up
 * LoggerContext.getLogger and Level.toLevel by reflection through the application's class loader.
 * It then registers the instance with DRMClient under the application name. When a new
 * log4j2LevelDrm value arrives, setLog4j2LevelDrm parses it into logger/level pairs and applies
 * each pair using the stored handles and the logger's own setLevel method.
 */
package com.alipay.sofa.runtime.log;

import com.alipay.drm.client.DRMClient;
import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.sofa.runtime.utils.TcclRunTemplate;
import com.google.common.base.Strings;

import java.lang.reflect.Method;

@DResource(id = "com.alipay.sofa.runtime.drm")
public class Log4j2Drm {

    /**
     * Raw DRM value: a semicolon-separated list of loggerName:LEVEL pairs, for example
     * "com.foo:DEBUG;bar:WARN".
     */
    @DAttribute
    private String log4j2LevelDrm;

    /**
     * These are resolved through the application class loader rather than this class's loader, so
     * they act on the application's own Log4j2 classes. They may stay null if the constructor
     * returns early.
     */
    private Class<?>             levelClass;
    private Method               getLoggerMethod;
    private Method               toLevelMethod;
    private Object               loggerContext;

    public Log4j2Drm(ClassLoader appClassLoader, String appName, Object loggerContext) {
        if (loggerContext == null) {
            SofaLogger.DEFAULT_LOG.error("Log4j2's logger context is null!");
            return;
        }
        this.loggerContext = loggerContext;
        // Any failure while resolving these returns before registration, so the instance is not
        // registered with DRM.
        try {
            Class<?> loggerContextClass = appClassLoader
                .loadClass("org.apache.logging.log4j.core.LoggerContext");
            getLoggerMethod = loggerContextClass.getDeclaredMethod("getLogger", String.class);
            levelClass = appClassLoader.loadClass("org.apache.logging.log4j.Level");
            // The overload toLevel(String, Level) returns its second argument for an unknown name.
            // setLog4j2LevelDrm passes null there, so an unknown level comes back as null.
            toLevelMethod = levelClass.getDeclaredMethod("toLevel", String.class,
                levelClass);

        } catch (Throwable e) {
            SofaLogger.DEFAULT_LOG.warn("Log4j2 not not available for application " + appName);
            return;
        }
        // DRMClient must also be loadable through the application's class loader, or registration
        // is skipped.
        try {
            appClassLoader.loadClass("com.alipay.drm.client.DRMClient");
        } catch (ClassNotFoundException e) {
            SofaLogger.DEFAULT_LOG.warn("DRM is not available.");
            return;
        }
        // Registration runs through TcclRunTemplate with the application class loader.
        new TcclRunTemplate() {
            @Override
            public void doRun() {
                DRMClient.getInstance().register(Log4j2Drm.this, appName);
            }
        }.run(appClassLoader);

    }

    public String getLog4j2LevelDrm() {
        return log4j2LevelDrm;
    }

    public void setLog4j2LevelDrm(String log4j2LevelDrm) {
        this.log4j2LevelDrm = log4j2LevelDrm;
        SofaLogger.DEFAULT_LOG.info("Receive log4j2 level configuration: " + log4j2LevelDrm);
        if (Strings.isNullOrEmpty(log4j2LevelDrm)) {
            return;
        }
        // "com.foo:DEBUG;bar:WARN" gives two settings. A lone ";" gives an empty array because
        // split drops trailing empty strings, and the next check catches that case.
        String[] log4j2LevelSettings = log4j2LevelDrm.split(";");
        if (log4j2LevelSettings.length == 0) {
            return;
        }
        for (String log4j2LevelSetting : log4j2LevelSettings) {
            String[] logName2level = log4j2LevelSetting.split(":");
            // Entries such as "com.foo" or "a:b:c" are logged and skipped, and the remaining
            // entries are still processed.
            if (logName2level.length != 2) {
                SofaLogger.DEFAULT_LOG.error("Invalid log4j2 level configuration: "
                                             + log4j2LevelSetting);
                continue;
            }
            String logName = logName2level[0];
            String level = logName2level[1];
            try {
                // toLevel is static, hence the null receiver.
                Object levelObj = toLevelMethod.invoke(null, level, null);
                if (levelObj == null) {
                    SofaLogger.DEFAULT_LOG.error("Invalid level " + level);
                    continue;
                }
                Object logger = getLoggerMethod.invoke(loggerContext, logName);
                if (logger == null) {
                    SofaLogger.DEFAULT_LOG.error("Can not find logger of name " + logName);
                    continue;
                }
                Method setLevelMethod = null;
                // setLevel is looked up as a declared method on the logger's class, then on its
                // direct superclass only, because getDeclaredMethod does not search further up the
                // hierarchy.
                try {
                    setLevelMethod = logger.getClass().getDeclaredMethod("setLevel", levelClass);
                } catch (NoSuchMethodException e1) {
                    try {
                        setLevelMethod = logger.getClass().getSuperclass()
                                .getDeclaredMethod("setLevel", levelClass);
                    } catch (NoSuchMethodException e2) {
                        SofaLogger.DEFAULT_LOG.warn("Logger" + logName
                                                    + " does not have a setLevel method, can not change level.");
                    }

                }
                if (setLevelMethod != null) {
                    setLevelMethod.invoke(logger, levelObj);
                    SofaLogger.DEFAULT_LOG.info("Successfully set logger " + logName + "'s level to "
                                                + level);
                }
            } catch (Throwable e) {
                // A reflective failure for one entry is logged, and the loop moves on to the next
                // entry.
                SofaLogger.DEFAULT_LOG.error("Error occurred when set log level to " + level
                                             + " for logger " + logName);
            }

        }
    }

}
