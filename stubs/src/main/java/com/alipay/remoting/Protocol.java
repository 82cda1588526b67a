/* Stand-in for the outside bolt remoting library (not served by any registry): how bodies are coded for one protocol code. */
package com.alipay.remoting;

import com.alipay.remoting.exception.CodecException;

/**
 * A protocol code travels in every frame; the receiving side looks the protocol up in
 * {@link com.alipay.remoting.rpc.protocol.Protocols}.
 */
public interface Protocol {

    byte[] encode(Object obj, byte serializer, InvokeContext invokeContext) throws CodecException;

    Object decode(String className, byte[] bytes, byte serializer, InvokeContext invokeContext)
                                                                                           throws CodecException;
}
