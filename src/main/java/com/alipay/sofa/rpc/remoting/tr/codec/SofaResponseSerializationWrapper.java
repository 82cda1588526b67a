/*
 * Pairs the SofaResponse class name key with one SofaResponseSerialization instance, created in
 * the constructor and returned by every getCustomSerialization call, so all responses handled
 * through this wrapper share its serializer factories.
 */
package com.alipay.sofa.rpc.remoting.tr.codec;

import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.taobao.remoting.serialize.CustomSerialization;

public class SofaResponseSerializationWrapper implements TrSerializationWrapper {

    private CustomSerialization customSerialization;

    public SofaResponseSerializationWrapper() {
        this.customSerialization = new SofaResponseSerialization();
    }

    @Override
    public String[] getCustomKeys() {
        return new String[] { SofaResponse.class.getName() };
    }

    @Override
    public CustomSerialization getCustomSerialization() {
        return customSerialization;
    }
}
