package com.alipay.sofa.rpc.core.util;

import java.lang.reflect.Method;

/**
 * Reflection helpers of the RPC parts.
 */
public class ReflectionUtil {

    /**
     * What an asynchronous call returns at once: the default value of the method's return type
     * (0, false or null).
     */
    public static Object defaultReturn(Method method) {
        Class<?> type = method == null ? null : method.getReturnType();
        if (type == null || !type.isPrimitive() || type == void.class) {
            return null;
        }
        if (type == boolean.class) {
            return Boolean.FALSE;
        }
        if (type == char.class) {
            return (char) 0;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        if (type == short.class) {
            return (short) 0;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0F;
        }
        return 0D;
    }
}
