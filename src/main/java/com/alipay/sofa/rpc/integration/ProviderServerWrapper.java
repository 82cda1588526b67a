/*
 * Wraps the provider-server start listener so it only runs when the runtime contains service
 * components. support and getOrder pass straight through to the wrapped listener. handleEvent
 * first looks up the components of type "service" from the event's runtime context. It forwards
 * the event only when that collection is non-empty.
 */
package com.alipay.sofa.rpc.integration;

import com.alipay.sofa.rpc.process.listener.ProviderServerStartListener;
import com.alipay.sofa.runtime.model.ComponentType;
import com.alipay.sofa.runtime.spi.component.ComponentInfo;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;

import java.util.Collection;

/**
 * @Descrption:服务提供者启动监听切面类
 */
public class ProviderServerWrapper implements SofaRuntimeEventListener {
    private ProviderServerStartListener providerServerStartListener;

    public ProviderServerWrapper(SofaRuntimeEventListener listener) {
        // The constructor accepts the general listener type but casts it here. Passing anything
        // other than a ProviderServerStartListener fails with a ClassCastException at construction
        // time.
        this.providerServerStartListener = (ProviderServerStartListener) listener;
    }

    @Override
    public boolean support(SofaRuntimeEvent event) {
        return providerServerStartListener.support(event);
    }

    @Override
    public void handleEvent(SofaRuntimeEvent event) {
        SofaRuntimeContext sofaRuntimeContext = event.sofaRuntimeContext;
        Collection<ComponentInfo> infos = sofaRuntimeContext.getComponentManager()
            .getComponentInfosByType(new ComponentType("service"));
        if (!infos.isEmpty()) { //进行组件扫描,判断是否需要启动,增加判断逻辑
            providerServerStartListener.handleEvent(event);
        }
    }

    @Override
    public int getOrder() {
        return providerServerStartListener.getOrder();
    }
}
