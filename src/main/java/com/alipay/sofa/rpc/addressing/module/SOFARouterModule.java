/*
 * Guice module that binds the router group and trace service interfaces to their components and
 * registers the router listener as a SofaRuntimeEventListener named "sofaRouter".
 */
package com.alipay.sofa.rpc.addressing.module;

import com.alipay.sofa.rpc.addressing.sofarouter.component.SOFARouterGroupComponent;
import com.alipay.sofa.rpc.addressing.sofarouter.component.SOFARouterGroupService;
import com.alipay.sofa.rpc.addressing.sofarouter.component.SOFARouterTraceComponent;
import com.alipay.sofa.rpc.addressing.sofarouter.component.SOFARouterTraceService;
import com.alipay.sofa.rpc.core.module.RpcModule;
import com.alipay.sofa.rpc.process.listener.SOFARouterListener;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.google.inject.name.Names;

/**
 * The type SofaRouter module.
 */
public class SOFARouterModule extends RpcModule {
    @Override
    protected void configure() {
        // bind sub service
        binder().bind(SOFARouterGroupService.class).to(SOFARouterGroupComponent.class);
        // A second, conflicting binding of either interface in another installed module would make
        // injector creation fail, so each interface can have only one implementation bound.
        binder().bind(SOFARouterTraceService.class).to(SOFARouterTraceComponent.class);
        // Subscribes to the router groups before the application's modules start.
        binder().bind(SofaRuntimeEventListener.class).annotatedWith(Names.named("sofaRouter"))
            .to(SOFARouterListener.class);
    }
}
