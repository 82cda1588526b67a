/* Stand-in for the outside bolt remoting library (not served by any registry): a serializer for one request or response class, used by the default protocol (code 1). */
package com.alipay.remoting;

import com.alipay.remoting.exception.CodecException;

/**
 * Registered with {@link CustomSerializerManager} under a class name. The transport calls it for
 * objects of that class instead of its default Hessian coding.
 */
public interface CustomSerializer {

    /**
     * @param obj the request or response
     * @param serializer serialize type of the call (1 hessian, 4 hessian2)
     * @param invokeContext the call's context, may be null
     */
    byte[] serialize(Object obj, byte serializer, InvokeContext invokeContext) throws CodecException;

    Object deserialize(String className, byte[] bytes, byte serializer, InvokeContext invokeContext)
                                                                                               throws CodecException;
}
