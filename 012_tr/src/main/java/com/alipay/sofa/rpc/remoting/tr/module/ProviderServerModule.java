package com.alipay.sofa.rpc.remoting.tr.module;

import com.alipay.sofa.rpc.core.module.RpcModule;
import com.alipay.sofa.rpc.remoting.spi.ProviderServer;
import com.alipay.sofa.rpc.remoting.tr.server.NIOProviderServer;

/**
 * Binds the ProviderServer interface so that every injection point receives the NIO
 * implementation.
 */
public class ProviderServerModule extends RpcModule {

    @Override
    protected void configure() {
        binder().bind(ProviderServer.class).to(NIOProviderServer.class);
    }
}
