/*
 * Guice module that adds four route handlers to a multibound Set of AddressHandler and binds
 * IPhaseChain to DefaultAddressPhaseChain, so code that injects the set receives all four
 * handlers.
 */
package com.alipay.sofa.rpc.addressing.module;

import com.alipay.sofa.rpc.addressing.handler.DefaultAddressPhaseChain;
import com.alipay.sofa.rpc.addressing.handler.route.ConfigServerRouteHandler;
import com.alipay.sofa.rpc.addressing.handler.route.LocalModeRouteHandler;
import com.alipay.sofa.rpc.addressing.handler.route.LocalRegistryRouteHandler;
import com.alipay.sofa.rpc.addressing.handler.route.TestURLRouteHandler;
import com.alipay.sofa.rpc.addressing.spi.handler.AddressHandler;
import com.alipay.sofa.rpc.addressing.spi.handler.IPhaseChain;
import com.alipay.sofa.rpc.core.module.RpcModule;
import com.google.inject.multibindings.Multibinder;

/**
 * The type Address phase module.
 */
public class AddressPhaseModule extends RpcModule {
    @Override
    protected void configure() {
        // newSetBinder merges with set bindings for the same type from other modules, so more
        // handlers can be contributed elsewhere without editing this list.
        Multibinder<AddressHandler> handlerBinder = Multibinder.newSetBinder(binder(), AddressHandler.class);
        // Iterating the injected set follows the order in which these bindings are added, so any
        // code that depends on handler order depends on these four lines.
        handlerBinder.addBinding().to(LocalRegistryRouteHandler.class);
        handlerBinder.addBinding().to(LocalModeRouteHandler.class);
        handlerBinder.addBinding().to(TestURLRouteHandler.class);
        handlerBinder.addBinding().to(ConfigServerRouteHandler.class);
        binder().bind(IPhaseChain.class).to(DefaultAddressPhaseChain.class);
    }
}
