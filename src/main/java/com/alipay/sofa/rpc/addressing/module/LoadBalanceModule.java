/*
 * Guice module that publishes load-balance strategies as a Map keyed by name; only the random
 * strategy is registered.
 */
package com.alipay.sofa.rpc.addressing.module;

import com.alipay.sofa.rpc.addressing.balance.RandomLoadBalance;
import com.alipay.sofa.rpc.core.balance.LoadBalance;
import com.alipay.sofa.rpc.core.module.RpcModule;
import com.google.inject.multibindings.MapBinder;

/**
 * The type Load balance module.
 */
public class LoadBalanceModule extends RpcModule {
    @Override
    protected void configure() {

        MapBinder<String, LoadBalance> loadBalanceMapBinder =
            MapBinder.newMapBinder(binder(), String.class, LoadBalance.class);
        // "random" is the key under which code injecting Map<String, LoadBalance> finds this
        // strategy; each new strategy needs its own keyed binding.
        loadBalanceMapBinder.addBinding("random").to(RandomLoadBalance.class);
    }
}
