/*
 * Pairs the SofaRequest class name key with one SofaRequestSerialization instance, created in the
 * constructor and returned by every getCustomSerialization call.
 */
package com.alipay.sofa.rpc.remoting.tr.codec;

import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.taobao.remoting.serialize.CustomSerialization;

public class SofaRequestSerializationWrapper implements TrSerializationWrapper {

    private CustomSerialization customSerialization;

    public SofaRequestSerializationWrapper() {
        this.customSerialization = new SofaRequestSerialization();
    }

    @Override
    public String[] getCustomKeys() {
        return new String[] { SofaRequest.class.getName() };
    }

    @Override
    public CustomSerialization getCustomSerialization() {
        return customSerialization;
    }
}
