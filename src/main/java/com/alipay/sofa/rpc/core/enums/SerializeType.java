package com.alipay.sofa.rpc.core.enums;

/**
 * How a call's objects are coded, as the codec reads it from the call's context (its code):
 * all as the caller's classes, all generic (GenericObject), or generic arguments with a typed
 * result.
 */
public enum SerializeType {

    ALL_SOFA_SERIALIZER(0), ALL_GENERIC_SERIALIZER(1), MIXED_SERIALIZER(2);

    private final int code;

    SerializeType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
