/* Stand-in for the outside bolt remoting library (not served by any registry): registry of custom serializers by class name. */
package com.alipay.remoting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CustomSerializerManager {

    private static final Map<String, CustomSerializer> SERIALIZERS = new ConcurrentHashMap<String, CustomSerializer>();

    public static void registerCustomSerializer(String className, CustomSerializer serializer) {
        SERIALIZERS.put(className, serializer);
    }

    /** Null when none is registered for the class name. */
    public static CustomSerializer getCustomSerializer(String className) {
        return className == null ? null : SERIALIZERS.get(className);
    }
}
