package com.alipay.sofa.rpc.remoting.tr.codec;

import com.taobao.remoting.serialize.CustomSerialization;

/**
 * A TR serialization and the class names it codes, registered by the provider's processor.
 */
public interface TrSerializationWrapper {

    String[] getCustomKeys();

    CustomSerialization getCustomSerialization();
}
