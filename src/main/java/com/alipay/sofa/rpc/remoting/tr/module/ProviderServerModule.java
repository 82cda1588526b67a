package com.alipay.sofa.rpc.remoting.tr.module;

import com.alipay.sofa.rpc.core.module.RpcModule;
import com.alipay.sofa.rpc.remoting.spi.ProviderServer;
import com.alipay.sofa.rpc.remoting.tr.protocol.TBRemotingRPCProtocolComponent;
import com.alipay.sofa.rpc.remoting.tr.server.NIOProviderServer;
import com.google.inject.multibindings.MapBinder;

/**
 * Binds the ProviderServer interface so that every injection point receives the NIO
 * implementation; the server start listener finds it as the "DEFAULT" protocol's server.
 */
public class ProviderServerModule extends RpcModule {

    @Override
    protected void configure() {
        binder().bind(ProviderServer.class).to(NIOProviderServer.class);
        MapBinder.newMapBinder(binder(), String.class, ProviderServer.class)
            .addBinding(TBRemotingRPCProtocolComponent.RPC_PROTOCOL_TYPE).to(NIOProviderServer.class);
    }
}
