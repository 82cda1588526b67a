/*
 * Guice bindings that make two runtime event listener implementations injectable under the names
 * "serverStart" and "transmitInit", both exposed as the same listener interface.
 */
package com.alipay.sofa.rpc.process.module;

import com.alipay.sofa.rpc.core.module.RpcModule;
import com.alipay.sofa.rpc.process.listener.ProviderServerStartListener;
import com.alipay.sofa.rpc.process.listener.RPCTransmitInitListener;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.google.inject.name.Names;

/**
 * service runtime事件监听器
 */
public class RuntimeEventListenerModule extends RpcModule {

    @Override
    protected void configure() {
        // The name is part of each binding key, so the two bindings of one interface stay
        // distinct; Guice rejects duplicate bindings for the same key.
        binder().bind(SofaRuntimeEventListener.class)
            .annotatedWith(Names.named("serverStart"))
            .to(ProviderServerStartListener.class);
        binder().bind(SofaRuntimeEventListener.class)
            .annotatedWith(Names.named("transmitInit"))
            .to(RPCTransmitInitListener.class);

    }

}
