/*
 * Turns a value into text by its runtime class and back again by a target class, keeping no state
 * between calls. Each type the first method writes in plain form is parsed back by the second,
 * which trims the text before parsing numbers, booleans and enum names.
 */
package com.alipay.drm.client.util;

import com.alibaba.fastjson.JSON;

/**
 * Converts attribute values to and from the text the data server keeps: text as it is, numbers,
 * booleans and characters by their plain form, enums by name, anything else as JSON.
 */
public class StringConverter {

    public static String convertObjectToString(Object value) {
        if (value == null) {
            return null;
        }
        // String is tested first so that text is stored as it is; going through JSON would wrap it
        // in quotes.
        if (value instanceof String || value instanceof Number || value instanceof Boolean
            || value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Enum) {
            // Uses name() rather than toString(), so an enum that overrides toString still reads
            // back through Enum.valueOf.
            return ((Enum<?>) value).name();
        }
        return JSON.toJSONString(value);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Object convertObjectFromString(Class<?> type, String value) {
        if (value == null || type == String.class || type == Object.class) {
            return value;
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value.trim());
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(value.trim());
        }
        if (type == boolean.class || type == Boolean.class) {
            // Boolean.valueOf gives true only for "true" in any case; "yes" or "1" give false,
            // with no error.
            return Boolean.valueOf(value.trim());
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(value.trim());
        }
        if (type == float.class || type == Float.class) {
            return Float.valueOf(value.trim());
        }
        if (type == short.class || type == Short.class) {
            return Short.valueOf(value.trim());
        }
        if (type == byte.class || type == Byte.class) {
            return Byte.valueOf(value.trim());
        }
        if (type == char.class || type == Character.class) {
            // Keeps only the first character and does not trim: "ab" gives 'a', " x" gives ' ',
            // and an empty string throws StringIndexOutOfBoundsException.
            return value.charAt(0);
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, value.trim());
        }
        return JSON.parseObject(value, type);
    }
}
