package com.alipay.sofa.rpc.core.module;

import com.alipay.sofa.rpc.core.DataStoreService;
import com.alipay.sofa.rpc.remoting.spi.ConnectionHolder;
import com.google.inject.multibindings.MapBinder;

/**
 * The bindings every RPC part shares: the data store, and the connection holders by protocol
 * (each remoting protocol adds its holder to this map).
 */
public class RpcCoreModule extends RpcModule {
    @Override
    protected void configure() {
        binder().bind(DataStoreService.class);
        MapBinder.newMapBinder(binder(), String.class, ConnectionHolder.class);
    }
}
