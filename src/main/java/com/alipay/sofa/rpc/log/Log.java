/*
 * Wraps an SLF4J logger so that each level method turns a log code and its arguments into text
 * through LogCodes, puts the application name in brackets in front, and passes any throwable on to
 * the logger. Every method builds its text through message. That method also takes calls whose
 * first string is the code and whose second is an argument, and moves that argument into the
 * argument list.
 */
package com.alipay.sofa.rpc.log;

import org.slf4j.Logger;

/**
 * A logger of the RPC parts. Messages are log codes (see {@link LogCodes}) or plain texts, and
 * carry the application they are about. Where a call gives (code, argument) in the place of
 * (application, code), the code is found by its being one.
 */
public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void i(String appName, String code, Object... args) {
        // The message is formatted only when info is enabled, so a disabled level costs no code
        // lookup or formatting.
        if (logger.isInfoEnabled()) {
            logger.info(message(appName, code, args));
        }
    }

    public void il(String appName, String codeOrMsg, Object... args) {
        i(appName, codeOrMsg, args);
    }

    public void w(String appName, String code, Object... args) {
        logger.warn(message(appName, code, args));
    }

    public void w(String appName, Throwable t, String code, Object... args) {
        logger.warn(message(appName, code, args), t);
    }

    public void w(String code, Object... args) {
        logger.warn(message(null, code, args));
    }

    public void w(Throwable t, String code, Object... args) {
        logger.warn(message(null, code, args), t);
    }

    public void e(String appName, String code, Object... args) {
        logger.error(message(appName, code, args));
    }

    public void e(String appName, Throwable t, String code, Object... args) {
        logger.error(message(appName, code, args), t);
    }

    public void e(String code, Object... args) {
        logger.error(message(null, code, args));
    }

    public void e(Throwable t, String code, Object... args) {
        logger.error(message(null, code, args), t);
    }

    public void el(String appName, String msg) {
        logger.error(message(appName, msg));
    }

    public void el(String appName, Throwable t, String msg) {
        logger.error(message(appName, msg), t);
    }

    private static String message(String appName, String code, Object... args) {
        // When appName holds a known code and code does not, the caller gave (code, argument). For
        // example, ("04203", "CFS") becomes code "04203" with arguments ["CFS"], and no
        // application prefix is added.
        if (!LogCodes.isCode(code) && LogCodes.isCode(appName)) {
            // A null args array counts as empty, so the shifted array then holds only the
            // displaced string.
            Object[] shifted = new Object[(args == null ? 0 : args.length) + 1];
            shifted[0] = code;
            if (args != null) {
                System.arraycopy(args, 0, shifted, 1, args.length);
            }
            return LogCodes.getLog(appName, shifted);
        }
        String text = LogCodes.getLog(code, args);
        // A null appName, which the code-only overloads pass, gives the code text with no prefix.
        return appName == null ? text : "[" + appName + "] " + text;
    }
}
