/* Stand-in for the outside bolt remoting library (not served by any registry): the default protocol (code 1). */
package com.alipay.remoting.rpc.protocol;

import com.alipay.remoting.CustomSerializer;
import com.alipay.remoting.CustomSerializerManager;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.Protocol;
import com.alipay.remoting.exception.CodecException;
import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.HessianInput;
import com.caucho.hessian.io.HessianOutput;
import com.caucho.hessian.io.SerializerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Bodies go through the custom serializer registered for their class name, otherwise through
 * Hessian (serializer 1) or Hessian 2 (serializer 4), classes resolved with the thread's context
 * class loader.
 */
public class RpcProtocol implements Protocol {

    public static final byte PROTOCOL_CODE      = 1;
    public static final byte SERIALIZER_HESSIAN  = 1;
    public static final byte SERIALIZER_HESSIAN2 = 4;

    @Override
    public byte[] encode(Object obj, byte serializer, InvokeContext invokeContext) throws CodecException {
        CustomSerializer custom = CustomSerializerManager.getCustomSerializer(obj.getClass().getName());
        if (custom != null) {
            return custom.serialize(obj, serializer, invokeContext);
        }
        try {
            return serializeObject(obj, serializer);
        } catch (IOException e) {
            throw new CodecException("Serialize failed: " + obj.getClass().getName(), e);
        }
    }

    @Override
    public Object decode(String className, byte[] bytes, byte serializer, InvokeContext invokeContext)
        throws CodecException {
        CustomSerializer custom = CustomSerializerManager.getCustomSerializer(className);
        if (custom != null) {
            return custom.deserialize(className, bytes, serializer, invokeContext);
        }
        try {
            return deserializeObject(bytes, 0, serializer);
        } catch (IOException e) {
            throw new CodecException("Deserialize failed: " + className, e);
        }
    }

    /** One object in Hessian (1) or Hessian 2 (4). */
    public static byte[] serializeObject(Object obj, byte serializer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        AbstractHessianOutput output;
        if (serializer == SERIALIZER_HESSIAN) {
            output = new HessianOutput(bytes);
        } else if (serializer == SERIALIZER_HESSIAN2) {
            output = new Hessian2Output(bytes);
        } else {
            throw new IOException("Unsupported serialize type: " + serializer);
        }
        output.setSerializerFactory(newSerializerFactory());
        output.writeObject(obj);
        output.flush();
        return bytes.toByteArray();
    }

    /** Reads one object written by {@link #serializeObject}, starting at offset. */
    public static Object deserializeObject(byte[] bytes, int offset, byte serializer) throws IOException {
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes, offset, bytes.length - offset);
        AbstractHessianInput input;
        if (serializer == SERIALIZER_HESSIAN) {
            input = new HessianInput(stream);
        } else if (serializer == SERIALIZER_HESSIAN2) {
            input = new Hessian2Input(stream);
        } else {
            throw new IOException("Unsupported serialize type: " + serializer);
        }
        input.setSerializerFactory(newSerializerFactory());
        return input.readObject();
    }

    private static SerializerFactory newSerializerFactory() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = RpcProtocol.class.getClassLoader();
        }
        SerializerFactory factory = new SerializerFactory(loader);
        factory.setAllowNonSerializable(true);
        return factory;
    }
}
