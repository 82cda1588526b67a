package com.alipay.sofa.rpc.common.utils;

/**
 * String checks of the RPC parts.
 */
public class StringUtils {

    /**
     * @return whether the text has a character other than whitespace
     */
    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
