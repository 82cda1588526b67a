package com.alipay.sofa.rpc.core.event;

/**
 * Something that happened in the RPC parts, with the object it is about (e.g. the provider
 * server's thread pool when it started).
 */
public class RpcEvent {

    public enum Type {
        SERVER_STARTED
    }

    private final Type   type;

    private final Object object;

    public RpcEvent(Type type, Object object) {
        this.type = type;
        this.object = object;
    }

    public Type getType() {
        return type;
    }

    public Object getObject() {
        return object;
    }
}
