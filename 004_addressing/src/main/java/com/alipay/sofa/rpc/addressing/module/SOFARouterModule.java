package com.alipay.sofa.rpc.addressing.module;

import com.alipay.sofa.rpc.addressing.sofarouter.component.SOFARouterGroupComponent;
import com.alipay.sofa.rpc.addressing.sofarouter.component.SOFARouterGroupService;
import com.alipay.sofa.rpc.addressing.sofarouter.component.SOFARouterTraceComponent;
import com.alipay.sofa.rpc.addressing.sofarouter.component.SOFARouterTraceService;
import com.alipay.sofa.rpc.core.module.RpcModule;

/**
 * The type SofaRouter module.
 */
public class SOFARouterModule extends RpcModule {
    @Override
    protected void configure() {
        // bind sub service
        binder().bind(SOFARouterGroupService.class).to(SOFARouterGroupComponent.class);
        // Callers injecting either router service interface, such as SofaRouterGroupSubscriber,
        // receive these component classes.
        binder().bind(SOFARouterTraceService.class).to(SOFARouterTraceComponent.class);
    }
}
