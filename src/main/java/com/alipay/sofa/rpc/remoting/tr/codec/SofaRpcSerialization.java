/*
 * Adapts the TR request and response serializations to the remoting CustomSerializer. When
 * writing, it picks one by the object's type; when reading, by the class name. IOExceptions are
 * wrapped as CodecException with the same message.
 */
package com.alipay.sofa.rpc.remoting.tr.codec;

import com.alipay.remoting.CustomSerializer;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.exception.CodecException;
import com.alipay.sofa.rpc.core.request.RequestBase;
import com.alipay.sofa.rpc.core.response.SofaResponse;

import java.io.IOException;

/**
 * Codes requests and responses on the default remoting protocol as the TR codec does
 * ({@link SofaRequestSerialization}, {@link SofaResponseSerialization}).
 */
public class SofaRpcSerialization implements CustomSerializer {

    private final SofaRequestSerialization  requestSerialization  = new SofaRequestSerialization();

    private final SofaResponseSerialization responseSerialization = new SofaResponseSerialization();

    @Override
    public byte[] serialize(Object obj, byte serializer, InvokeContext invokeContext) throws CodecException {
        try {
            if (obj instanceof RequestBase) {
                return requestSerialization.serialize(serializer, (RequestBase) obj);
            }
            // Anything that is not a RequestBase is cast to SofaResponse, so an object of another
            // type ends in a ClassCastException here.
            return responseSerialization.serialize(serializer, (SofaResponse) obj);
        } catch (IOException e) {
            throw new CodecException(e.getMessage(), e);
        }
    }

    @Override
    public Object deserialize(String className, byte[] bytes, byte serializer, InvokeContext invokeContext)
                                                                                                        throws CodecException {
        try {
            // Only the exact SofaResponse class name selects the response path. Every other class
            // name is read as a request, and both paths start at offset 0 of the bytes.
            if (SofaResponse.class.getName().equals(className)) {
                return responseSerialization.deserialize(serializer, bytes, 0);
            }
            return requestSerialization.deserialize(serializer, bytes, 0);
        } catch (IOException e) {
            throw new CodecException(e.getMessage(), e);
        }
    }
}
