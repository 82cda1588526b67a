/*
 * Guice module that makes every request for AddressService resolve to AddressComponent.
 */
package com.alipay.sofa.rpc.addressing.module;

import com.alipay.sofa.rpc.addressing.AddressComponent;
import com.alipay.sofa.rpc.addressing.spi.AddressService;
import com.alipay.sofa.rpc.core.module.RpcModule;

/**
 * The type Address module.
 */
public class AddressModule extends RpcModule {
    @Override
    protected void configure() {
        binder().bind(AddressService.class).to(AddressComponent.class);
    }
}
