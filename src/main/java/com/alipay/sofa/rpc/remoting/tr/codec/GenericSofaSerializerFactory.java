/*
 * Extends the TR codec's Hessian serializer factory for generic calls. GenericObject values are
 * written as maps tagged with their type name. Incoming types outside the JDK get a deserializer
 * that builds a GenericObject instead of loading the class. All other classes and types fall back
 * to SofaSerializerFactory, so its per-class caching and context class loader lookup still apply
 * to them.
 */
package com.alipay.sofa.rpc.remoting.tr.codec;

import com.alipay.hessian.generic.model.GenericObject;
import com.caucho.hessian.io.AbstractDeserializer;
import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.Deserializer;
import com.caucho.hessian.io.HessianProtocolException;
import com.caucho.hessian.io.Serializer;

import java.io.IOException;
import java.util.Map;

/**
 * The serializer factory of generic calls: a GenericObject is written as an object of its type
 * with its fields, so that the provider reads it as that class; an object of any class outside
 * the JDK is read as a GenericObject.
 */
public class GenericSofaSerializerFactory extends SofaSerializerFactory {

    private static final Serializer GENERIC_OBJECT_SERIALIZER = new Serializer() {
        @Override
        public void writeObject(Object obj, AbstractHessianOutput out) throws IOException {
            // addRef returns true when this object was already written to the stream and writes a
            // back reference instead, so shared or cyclic GenericObjects are written once.
            if (out.addRef(obj)) {
                return;
            }
            GenericObject genericObject = (GenericObject) obj;
            // A typed map makes the receiver read the entries as the named type. Each field goes
            // out as its name string followed by its value, which may itself be a GenericObject.
            out.writeMapBegin(genericObject.getType());
            for (Map.Entry<String, Object> field : genericObject.getFields().entrySet()) {
                out.writeString(field.getKey());
                out.writeObject(field.getValue());
            }
            out.writeMapEnd();
        }
    };

    @Override
    public Serializer getSerializer(Class cl) throws HessianProtocolException {
        return GenericObject.class.isAssignableFrom(cl) ? GENERIC_OBJECT_SERIALIZER : super.getSerializer(cl);
    }

    @Override
    public Deserializer getDeserializer(String type) throws HessianProtocolException {
        // Arrays ("[" prefix), java. and javax. classes, names without a dot such as "int", and
        // null or empty types keep the normal deserializer. A dotted name such as
        // "com.example.Order" becomes a GenericObject.
        if (type == null || type.isEmpty() || type.startsWith("[") || type.startsWith("java.")
            || type.startsWith("javax.") || type.indexOf('.') == -1) {
            return super.getDeserializer(type);
        }
        return new GenericObjectDeserializer(type);
    }

    /**
     * Reads an object of the type, written as a map (Hessian) or with its class definition
     * (Hessian 2), as a GenericObject.
     */
    static class GenericObjectDeserializer extends AbstractDeserializer {

        private final String type;

        GenericObjectDeserializer(String type) {
            this.type = type;
        }

        @Override
        public Class<?> getType() {
            return GenericObject.class;
        }

        @Override
        public Object readMap(AbstractHessianInput in) throws IOException {
            GenericObject genericObject = new GenericObject(type);
            // The object is registered before its fields are read, so a field that refers back to
            // it resolves to this same instance.
            in.addRef(genericObject);
            while (!in.isEnd()) {
                genericObject.putField((String) in.readObject(), in.readObject());
            }
            in.readMapEnd();
            return genericObject;
        }

        @Override
        public Object[] createFields(int len) {
            // Field names from a Hessian 2 class definition are kept as plain strings and handed
            // in order to readObject below.
            return new String[len];
        }

        @Override
        public Object createField(String name) {
            return name;
        }

        @Override
        public Object readObject(AbstractHessianInput in, Object[] fields) throws IOException {
            GenericObject genericObject = new GenericObject(type);
            in.addRef(genericObject);
            for (Object field : fields) {
                genericObject.putField((String) field, in.readObject());
            }
            return genericObject;
        }

        @Override
        public Object readObject(AbstractHessianInput in, String[] fieldNames) throws IOException {
            return readObject(in, (Object[]) fieldNames);
        }
    }
}
