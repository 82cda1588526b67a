/* Stand-in for the outside TR (taobao remoting) library (not served by any registry): the TR serializations by class name. */
package com.taobao.remoting.serialize;

import com.alipay.remoting.rpc.protocol.RpcProtocol;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SerializationUtil {

    private static final Map<String, CustomSerialization<?>> CUSTOM =
        new ConcurrentHashMap<String, CustomSerialization<?>>();

    /** One object in Hessian (1) or Hessian 2 (4); other types throw IOException. */
    private static final CustomSerialization<Object> DEFAULT = new CustomSerialization<Object>() {
        @Override
        public byte[] serialize(byte protocol, Object obj) throws IOException {
            return RpcProtocol.serializeObject(obj, protocol);
        }

        @Override
        public Object deserialize(byte protocol, byte[] bytes, int idx) throws IOException {
            return RpcProtocol.deserializeObject(bytes, idx, protocol);
        }
    };

    public static CustomSerialization<Object> getDefaultSerialization() {
        return DEFAULT;
    }

    /** Objects whose class name is className are coded by serialization from now on. */
    public static void addCustom(String className, CustomSerialization<?> serialization) {
        CUSTOM.put(className, serialization);
    }

    /** The custom serialization for className, else the default one. */
    @SuppressWarnings("unchecked")
    public static CustomSerialization<Object> getSerialization(String className) {
        CustomSerialization<?> custom = className == null ? null : CUSTOM.get(className);
        return custom != null ? (CustomSerialization<Object>) custom : DEFAULT;
    }
}
