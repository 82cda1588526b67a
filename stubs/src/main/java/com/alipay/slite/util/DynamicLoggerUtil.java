/* Stand-in for the outside slite container SPI (not served by any registry): log files of the container's extensions, as log4j appenders in a folder. */
package com.alipay.slite.util;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

public class DynamicLoggerUtil {

    private static final String PATTERN = "%d %-5p [%t] %c - %m%n";

    /**
     * @return an appender of the errors of several loggers, to folder/name.log
     */
    public static WriterAppender initErrorAppender(File folder, String name) throws IOException {
        FileAppender appender = new FileAppender(new PatternLayout(PATTERN), new File(folder, name + ".log")
            .getPath(), true);
        appender.setName(name);
        appender.setThreshold(Level.ERROR);
        return appender;
    }

    /**
     * The logger writes to folder/fileName.log, and its errors to the error appender too.
     */
    public static void initLogger(File folder, String loggerName, String fileName, WriterAppender errorAppender)
                                                                                                           throws IOException {
        Logger logger = Logger.getLogger(loggerName);
        logger.addAppender(new FileAppender(new PatternLayout(PATTERN), new File(folder, fileName + ".log")
            .getPath(), true));
        logger.addAppender(errorAppender);
    }
}
