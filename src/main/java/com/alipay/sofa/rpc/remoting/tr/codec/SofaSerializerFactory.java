package com.alipay.sofa.rpc.remoting.tr.codec;

import com.caucho.hessian.io.Deserializer;
import com.caucho.hessian.io.HessianProtocolException;
import com.caucho.hessian.io.Serializer;
import com.caucho.hessian.io.SerializerFactory;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The Hessian serializer factory of the TR codec. A class named in the stream is loaded by the
 * thread's context class loader (the application's while its arguments and results are coded),
 * and the serializers it keeps per class can be dropped for a class loader whose module is gone.
 */
public class SofaSerializerFactory extends SerializerFactory {

    private static final Set<SofaSerializerFactory> FACTORIES     = new CopyOnWriteArraySet<SofaSerializerFactory>();

    private final Map<Class<?>, Serializer>         serializers   = new ConcurrentHashMap<Class<?>, Serializer>();

    private final Map<Class<?>, Deserializer>       deserializers = new ConcurrentHashMap<Class<?>, Deserializer>();

    public SofaSerializerFactory() {
        FACTORIES.add(this);
    }

    @Override
    public Serializer getSerializer(Class cl) throws HessianProtocolException {
        Serializer serializer = serializers.get(cl);
        if (serializer == null) {
            serializer = loadSerializer(cl);
            serializers.put(cl, serializer);
        }
        return serializer;
    }

    @Override
    public Deserializer getDeserializer(Class cl) throws HessianProtocolException {
        Deserializer deserializer = deserializers.get(cl);
        if (deserializer == null) {
            deserializer = loadDeserializer(cl);
            deserializers.put(cl, deserializer);
        }
        return deserializer;
    }

    @Override
    public Deserializer getDeserializer(String type) throws HessianProtocolException {
        Class<?> cl = null;
        if (type != null && !type.isEmpty() && !type.startsWith("[")) {
            try {
                cl = Class.forName(type, false, Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException e) {
                // a type of Hessian's own (e.g. "int") or a class of this factory's class loader
            }
        }
        return cl == null ? super.getDeserializer(type) : getDeserializer(cl);
    }

    /**
     * Drops, in every factory, the serializers of the classes the class loader loaded.
     */
    public static void clearCache(ClassLoader classLoader) {
        for (SofaSerializerFactory factory : FACTORIES) {
            for (Class<?> cl : factory.serializers.keySet()) {
                if (cl.getClassLoader() == classLoader) {
                    factory.serializers.remove(cl);
                }
            }
            for (Class<?> cl : factory.deserializers.keySet()) {
                if (cl.getClassLoader() == classLoader) {
                    factory.deserializers.remove(cl);
                }
            }
        }
    }

    /**
     * @return whether the factory keeps a serializer or deserializer of the class
     */
    public boolean isCached(Class<?> cl) {
        return serializers.containsKey(cl) || deserializers.containsKey(cl);
    }
}
