package com.alipay.sofa.rpc.core.enums;

/**
 * The serializer a proxy chooses for a call (see SofaServiceProxy); the remoting layer takes it
 * as the {@link SerializeType} of the same name.
 */
public enum SerializeFactoryType {

    ALL_SOFA_SERIALIZER, ALL_GENERIC_SERIALIZER, MIXED_SERIALIZER
}
