package com.alipay.sofa.rpc.registry.module;

import com.alipay.sofa.rpc.core.module.RpcModule;
import com.alipay.sofa.rpc.registry.cache.RpcRegistryCacheServiceImpl;
import com.alipay.sofa.rpc.registry.sofarouter.SofaRouterSubServiceImpl;
import com.alipay.sofa.rpc.registry.spi.RegistryService;
import com.alipay.sofa.rpc.registry.spi.RpcRegistryCacheService;
import com.alipay.sofa.rpc.registry.spi.sofarouter.SofaRouterSubService;

/**
 * confreg Registry module
 *
 */
public class ConfregRegistryModule extends RpcModule {


    protected void configure() {
        // RegistryService goes through a provider, so the implementation is chosen when it is
        // first requested. The other two services are bound to fixed classes.
        binder().bind(RegistryService.class).toProvider(RegistryServiceProvider.class);

        binder().bind(SofaRouterSubService.class).to(SofaRouterSubServiceImpl.class);

        binder().bind(RpcRegistryCacheService.class).to(RpcRegistryCacheServiceImpl.class);

    }

}
