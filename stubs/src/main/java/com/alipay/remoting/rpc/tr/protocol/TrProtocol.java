/* Stand-in for the outside bolt remoting library (not served by any registry): the TR protocol (code 13), coded by TR's SerializationUtil. */
package com.alipay.remoting.rpc.tr.protocol;

import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.Protocol;
import com.alipay.remoting.exception.CodecException;
import com.taobao.remoting.serialize.CustomSerialization;
import com.taobao.remoting.serialize.SerializationUtil;

import java.io.IOException;

/**
 * Bodies go through the TR custom serialization added for their class name
 * (SerializationUtil.addCustom), otherwise TR's default one. The serializer byte is the TR
 * serialize type (1 hessian, 4 hessian2).
 */
public class TrProtocol implements Protocol {

    public static final byte PROTOCOL_CODE = 13;

    @Override
    public byte[] encode(Object obj, byte serializer, InvokeContext invokeContext) throws CodecException {
        CustomSerialization<Object> serialization = SerializationUtil.getSerialization(obj.getClass().getName());
        try {
            return serialization.serialize(serializer, obj);
        } catch (IOException e) {
            throw new CodecException("TR serialize failed: " + obj.getClass().getName(), e);
        }
    }

    @Override
    public Object decode(String className, byte[] bytes, byte serializer, InvokeContext invokeContext)
        throws CodecException {
        CustomSerialization<Object> serialization = SerializationUtil.getSerialization(className);
        try {
            return serialization.deserialize(serializer, bytes, 0);
        } catch (IOException e) {
            throw new CodecException("TR deserialize failed: " + className, e);
        }
    }
}
