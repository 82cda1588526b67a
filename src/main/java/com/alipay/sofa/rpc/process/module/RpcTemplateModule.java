/*
 * Guice module that binds RPCProtocolTemplateService to RPCProtocolTemplateComponent, so requests
 * for the service are served by that component.
 */
package com.alipay.sofa.rpc.process.module;

import com.alipay.sofa.rpc.core.module.RpcModule;
import com.alipay.sofa.rpc.process.RPCProtocolTemplateComponent;
import com.alipay.sofa.rpc.process.RPCProtocolTemplateService;

/**
 * Rpc Template Module 配置
 *
 */
public class RpcTemplateModule extends RpcModule {

    @Override
    protected void configure() {
        binder().bind(RPCProtocolTemplateService.class).to(RPCProtocolTemplateComponent.class);
    }
}
