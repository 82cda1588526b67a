/* Stand-in for the outside sofa common log library (not served by any registry): the log space manager. */
package com.alipay.sofa.common.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A logger of a space is the slf4j logger of that name, set up by the process's own slf4j
 * configuration.
 */
public class LoggerSpaceManager {

    public static Logger getLoggerBySpace(String name, String space) {
        return LoggerFactory.getLogger(name);
    }
}
