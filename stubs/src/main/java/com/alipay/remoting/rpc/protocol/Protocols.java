/* Stand-in for the outside bolt remoting library (not served by any registry): registry of protocols by code. */
package com.alipay.remoting.rpc.protocol;

import com.alipay.remoting.Protocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Code 1 (the default protocol) is always there; others, such as TR's 13, are registered by users. */
public class Protocols {

    private static final Map<Byte, Protocol> PROTOCOLS = new ConcurrentHashMap<Byte, Protocol>();

    static {
        PROTOCOLS.put(RpcProtocol.PROTOCOL_CODE, new RpcProtocol());
    }

    public static void registerProtocol(byte code, Protocol protocol) {
        PROTOCOLS.put(code, protocol);
    }

    /** Null when no protocol has that code. */
    public static Protocol getProtocol(byte code) {
        return PROTOCOLS.get(code);
    }
}
