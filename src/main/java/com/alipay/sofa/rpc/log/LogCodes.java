package com.alipay.sofa.rpc.log;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Properties;

/**
 * The texts of the RPC log codes (log-codes.properties beside this class, MessageFormat
 * patterns). A key that is no code stands for itself: it is a message already.
 */
public class LogCodes {

    private static final Properties MESSAGES = new Properties();

    static {
        try (InputStream in = LogCodes.class.getResourceAsStream("log-codes.properties")) {
            if (in != null) {
                MESSAGES.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the RPC log codes", e);
        }
    }

    public static boolean isCode(String key) {
        return key != null && MESSAGES.containsKey(key);
    }

    /**
     * The code's text with the arguments filled in, e.g. "04203" and "CFS" give
     * "[04203] Address handler CFS is added twice". A key that is no code is given back with the
     * arguments after it.
     */
    public static String getLog(String code, Object... args) {
        String pattern = MESSAGES.getProperty(code);
        if (pattern == null) {
            return args == null || args.length == 0 ? code : code + " " + Arrays.toString(args);
        }
        return "[" + code + "] " + MessageFormat.format(pattern, args);
    }

    public static String getLiteLog(String code, Object... args) {
        return getLog(code, args);
    }
}
