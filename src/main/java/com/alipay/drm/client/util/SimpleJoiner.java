/*
 * Joins the string forms of an Iterable's elements with a fixed separator; for example, on(",")
 * joining a and b gives "a,b", and an empty Iterable gives "".
 */
package com.alipay.drm.client.util;

import java.util.Iterator;

/**
 * 简单合并字符串列表类
 * 
 */
public class SimpleJoiner {

    private final String separator;

    private SimpleJoiner(String separator) {
        this.separator = separator;
    }

    public static SimpleJoiner on(String separator) {
        return new SimpleJoiner(separator);
    }

    public final String join(Iterable<?> parts) {
        Iterator<?> iterator = parts.iterator();
        if (!iterator.hasNext()) {
            return "";
        }
        StringBuilder appender = new StringBuilder();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            appender.append(next).append(separator);
        }
        String appenderResult = appender.toString();
        // Each element is followed by a separator, so cutting at the last occurrence removes only
        // the trailing one.
        return appenderResult.substring(0, appenderResult.lastIndexOf(separator));
    }

}
