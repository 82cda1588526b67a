/*
 * Builds log4j loggers on demand for each DynamicLogName and caches them under the name key with
 * loggerNamePrefix in front. On a cache miss, the appenderConfig spec string is parsed once into
 * per-name AppenderConfig entries. The entry for the name picks the file name and the rolling
 * interval. The logger then gets a daily-rolling file appender under logRootDir/sofa/, or a
 * console appender when logRootDir is null. Parsing also fills logPrintable, so that map stays
 * empty until the first logger is created.
 */
package com.alipay.sofa.runtime.log;

import com.alipay.sofa.runtime.spi.logs.DynamicLogName;
import com.alipay.sofa.runtime.spi.logs.DynamicLogger;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.springframework.util.Assert;

public class DynamicLogManager {

    //基本参数
    private String             loggerNamePrefix;
    /**
     * When null, loggers write to the console instead of files.
     */
    private String             logRootDir;
    /**
     * Raw comma-separated spec, parsed lazily by getSOFALogAppenderConfig on the first cache miss.
     */
    private String             appenderConfig;

    /**
     * 存储日志
     */
    public ConcurrentHashMap<String, DynamicLogger> loggers          = new ConcurrentHashMap<String, DynamicLogger>();

    /**
     * 是否需要打印日志
     */
    private Map<String, Boolean>                      logPrintable     = new HashMap<String, Boolean>(6);

    /**
     * 日志日期格式
     * */
    protected static final String                   dailyPattern     = "'.'yyyy-MM-dd";

    /**
     * 日志日期格式
     * */
    protected static final String                   hourlyPattern    = "'.'yyyy-MM-dd_HH";

    /**
     * 编码格式
     * */
    protected static final String                   charsetName      = Charset.defaultCharset()
        .name();

    /**
     * Appender名称
     * */
    protected static final String                   dailyAppenderName = "_DAILY_APPENDER_NAME";

    /**
     * 日志打印格式
     * */
    protected static final String                   conversionPattern = "%d [%t] - %m%n";

    /**
     * init() runs last, so an overriding init sees all three fields already set.
     */
    public DynamicLogManager(String loggerNamePrefix, String logRootDir, String appenderConfig) {
        this.loggerNamePrefix = loggerNamePrefix;
        this.logRootDir = logRootDir;
        this.appenderConfig = appenderConfig;
        init();
    }

    public DynamicLogger getLog(DynamicLogName dynamicLogName) {
        return getLog(dynamicLogName, dynamicLogName.getDefaultLogFileName(), false);
    }

    /**
     * 获得一个日志
     */
    public DynamicLogger getLog(DynamicLogName dynamicLogName, String category,
                                boolean additivity) {
        // The same prefixed key names the log4j logger and the cache entry, so a cached
        // DynamicLogger and Logger.getLogger agree.
        DynamicLogger logger = this.loggers.get(this.loggerNamePrefix + dynamicLogName.getKey());
        if (logger == null) {
            logger = createLogger(dynamicLogName);
        }

        return logger;
    }

    private DynamicLogger createLogger(DynamicLogName dynamicLogName) {
        return createConfiguredLogger(dynamicLogName,
            getSOFALogAppenderConfig().get(dynamicLogName.getKey()));
    }

    /**
     * The trailing separator lets a file name be appended directly; for example, "/var/logs"
     * becomes "/var/logs/sofa/" on Unix.
     */
    protected String getLogFilePath() {
        return logRootDir + File.separator + "sofa" + File.separator;
    }

    /**
     * Hook that is empty here and called at the end of the constructor.
     */
    protected void init() {
    }

    private DynamicLogger createConfiguredLogger(DynamicLogName dynamicLogName,
                                                 AppenderConfig appenderConfig) {
        return getLogger(getLogEntryByLogName(dynamicLogName), dynamicLogName, appenderConfig);
    }

    private LoggerWithLayout getLogEntryByLogName(DynamicLogName dynamicLogName) {
        Logger logger = Logger.getLogger(this.loggerNamePrefix + dynamicLogName.getKey());
        PatternLayout patternLayout = new PatternLayout(conversionPattern);
        return new LoggerWithLayout(logger, patternLayout);
    }

    private DynamicLogger getLogger(final LoggerWithLayout loggerWithLayout,
                                    DynamicLogName dynamicLogName, AppenderConfig appenderConfig) {
        // Spring's Assert throws IllegalArgumentException when given null.
        Assert.notNull(loggerWithLayout);
        Logger log4j = loggerWithLayout.getLogger();
        PatternLayout patternLayout = loggerWithLayout.getPatternLayout();

        WriterAppender appender = null;
        try {
            if (this.logRootDir != null) {
                String logDir = getLogFilePath();
                File theDir = new File(logDir);
                if (!theDir.exists()) {
                    // mkdirs also creates any missing parent directories.
                    theDir.mkdirs();
                }

                // Without a config entry for this name, an empty file name and daily rolling are
                // used.
                String loggerFileName = "";
                String patternFileName = dailyPattern;

                if (appenderConfig != null) {
                    loggerFileName = appenderConfig.fileName;
                    patternFileName = appenderConfig.getRollingDatePattern();
                }
                String fileName = logDir + dynamicLogName.getDefaultLogFileName(loggerFileName);
                // The file rolls over whenever the formatted date pattern changes, which is once a
                // day for dailyPattern and once an hour for hourlyPattern.
                appender = new DailyRollingFileAppender(patternLayout, fileName, patternFileName);
                ((FileAppender) appender).setAppend(true);
            } else {
                // console
                appender = new ConsoleAppender();
            }
            // Uses the JVM default charset captured when the class loads.
            appender.setEncoding(charsetName);
            appender.setName(dailyAppenderName);
        } catch (IOException e) {
            // A failure to open the log file surfaces as an unchecked exception to the getLog
            // caller.
            throw new RuntimeException(e);
        }

        if (appender != null) {
            // Existing appenders are cleared first, so building the logger again for the same name
            // does not duplicate its output.
            log4j.removeAllAppenders();
            log4j.addAppender(appender);
        }

        // 设置默认的日志级别
        log4j.setLevel(Level.INFO);
        // Turning off additivity stops events from also reaching parent and root appenders.
        log4j.setAdditivity(false);

        DynamicLogger dlog = new DynamicLogger(log4j);
        this.loggers.putIfAbsent(this.loggerNamePrefix + dynamicLogName.getKey(), dlog);

        return dlog;
    }

    /**
     * Holds one parsed spec entry: the logger name, the rolling unit, the file name (empty if none
     * was given) and the append flag.
     */
    private class AppenderConfig {
        public static final String hourUnit = "hour";
        public static final String dayUnit  = "day";

        String                     loggerName;
        String                     rollingUnit;
        String                     fileName;
        boolean                    append   = true;

        public AppenderConfig(String loggerName, String rollingUnit, String fileName, boolean append) {
            super();
            this.loggerName = loggerName;
            this.rollingUnit = rollingUnit;
            this.fileName = fileName;
            this.append = append;
        }

        /**
         * For example, "hour" gives hourlyPattern, while null, "day" or any other value gives
         * dailyPattern. The match is case-sensitive, so "HOUR" falls back to daily.
         */
        private String getRollingDatePattern() {
            if (rollingUnit == null) {
                return DynamicLogManager.dailyPattern;
            } else if (rollingUnit.equals(dayUnit)) {
                return DynamicLogManager.dailyPattern;
            } else if (rollingUnit.equals(hourUnit)) {
                return DynamicLogManager.hourlyPattern;
            }

            return DynamicLogManager.dailyPattern;
        }
    }

    /**
     * Holder pairing a log4j Logger with the layout its appender will use.
     */
    public class LoggerWithLayout {
        private Logger        logger;
        private PatternLayout patternLayout;

        public LoggerWithLayout(Logger logger, PatternLayout patternLayout) {
            setLogger(logger);
            setPatternLayout(patternLayout);
        }

        public void setLogger(Logger logger) {
            this.logger = logger;
        }

        public Logger getLogger() {
            return logger;
        }

        public void setPatternLayout(PatternLayout patternLayout) {
            this.patternLayout = patternLayout;
        }

        public PatternLayout getPatternLayout() {
            return patternLayout;
        }

    }

    /**
     * Null until the first parse. Volatile so the completed map is visible to other threads.
     */
    private volatile Map<String, AppenderConfig> appenderConfigs;

    /**
     * Parses entries of the form name:rollingUnit[:fileName[:append]], separated by commas.
     */
    private Map<String, AppenderConfig> getSOFALogAppenderConfig() {
        // Concurrent first calls may each parse the spec. Each builds its own complete map before
        // assigning it.
        if (appenderConfigs != null) {
            return appenderConfigs;
        }

        // Filled before it is published, so no caller sees it half built.
        Map<String, AppenderConfig> appenderConfigs = new HashMap<String, AppenderConfig>();

        if (!Strings.isNullOrEmpty(appenderConfig)) {
            try {
                // For example, "rpc:hour:rpc.log:false" yields name rpc, hourly rolling, file
                // rpc.log and append false, while "svc:day" yields an empty file name with append
                // true.
                String[] entries = appenderConfig.split(",");
                for (String entry : entries) {
                    String[] config = entry.split(":");

                    // Entries with a missing name or rolling unit, such as "svc" or ":day", are
                    // skipped.
                    if (config.length < 2 || Strings.isNullOrEmpty(config[0])
                        || Strings.isNullOrEmpty(config[1])) {
                        continue;
                    }

                    boolean append = true;
                    // Only exactly four fields with the literal "false" turn append off; "FALSE"
                    // or a fifth field leaves it true.
                    if (config.length == 4 && config[3].equals("false")) {
                        append = false;
                    }
                    logPrintable.put(config[0], append);

                    AppenderConfig appenderConfig = config.length < 3
                                                    || Strings.isNullOrEmpty(config[2]) ? new AppenderConfig(
                        config[0], config[1], "", append) : new AppenderConfig(config[0],
                        config[1], config[2], append);

                    // A later entry with the same name replaces the earlier one.
                    appenderConfigs.put(config[0], appenderConfig);
                }
            } catch (Exception e) {
                // Entries parsed before the exception are kept, and that partial map is still
                // published.
                e.printStackTrace();
            }
        }
        this.appenderConfigs = appenderConfigs;
        return appenderConfigs;
    }

    /**
     * Returns the live map, which is filled only once the spec has been parsed.
     */
    public Map<String, Boolean> getLogPrintable() {
        return logPrintable;
    }
}
