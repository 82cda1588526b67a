/*
 * Guice module that binds ProcessService to ProcessComponent, so any injection of the service gets
 * that implementation.
 */
package com.alipay.sofa.rpc.process.module;

import com.alipay.sofa.rpc.core.module.RpcModule;
import com.alipay.sofa.rpc.process.ProcessComponent;
import com.alipay.sofa.rpc.process.ProcessService;

/**
 * Process Module 配置
 *
 */
public class ProcessModule extends RpcModule {

    @Override
    protected void configure() {
        binder().bind(ProcessService.class).to(ProcessComponent.class);
    }
}
