package com.alipay.sofa.rpc.registry.module;

import com.alipay.sofa.rpc.core.module.RpcModule;
import com.alipay.sofa.rpc.registry.LocalFileRegistryService;
import com.alipay.sofa.rpc.registry.cache.RpcRegistryCacheServiceImpl;
import com.alipay.sofa.rpc.registry.sofarouter.SofaRouterSubServiceImpl;
import com.alipay.sofa.rpc.registry.spi.RegistryService;
import com.alipay.sofa.rpc.registry.spi.RpcRegistryCacheService;
import com.alipay.sofa.rpc.registry.spi.sofarouter.SofaRouterSubService;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.google.inject.name.Names;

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

        // The local file registry writes its file at application start: the listener is the
        // registry object that RegistryServiceProvider hands out in local registry mode.
        binder().bind(SofaRuntimeEventListener.class).annotatedWith(Names.named("localregistryPubfile"))
            .toInstance(LocalFileRegistryService.getInstance());

    }

}
