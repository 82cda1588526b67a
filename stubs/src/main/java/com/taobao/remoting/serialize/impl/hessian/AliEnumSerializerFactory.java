/* Stand-in for the outside TR (taobao remoting) library (not served by any registry): Hessian coding of enums. */
package com.taobao.remoting.serialize.impl.hessian;

import com.caucho.hessian.io.AbstractSerializerFactory;
import com.caucho.hessian.io.Deserializer;
import com.caucho.hessian.io.EnumDeserializer;
import com.caucho.hessian.io.EnumSerializer;
import com.caucho.hessian.io.Serializer;

/**
 * Codes enum constants by name, also constants with their own body (whose class is a subclass of
 * the enum). Other classes are left to the next factory.
 */
@SuppressWarnings("rawtypes")
public class AliEnumSerializerFactory extends AbstractSerializerFactory {

    @Override
    public Serializer getSerializer(Class cl) {
        Class<?> type = enumType(cl);
        return type == null ? null : new EnumSerializer(type);
    }

    @Override
    public Deserializer getDeserializer(Class cl) {
        Class<?> type = enumType(cl);
        return type == null ? null : new EnumDeserializer(type);
    }

    private static Class<?> enumType(Class<?> cl) {
        if (cl == null) {
            return null;
        }
        if (cl.isEnum()) {
            return cl;
        }
        Class<?> parent = cl.getSuperclass();
        return parent != null && parent.isEnum() ? parent : null;
    }
}
