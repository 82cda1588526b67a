/*
 * Guice module that adds the runtime's own entries to two set bindings: one check handler under
 * CheckHandler and two listeners under SofaRuntimeEventListener.
 */
package com.alipay.sofa.runtime.module;

import com.alipay.sofa.runtime.event.ComponentInfoDumpListener;
import com.alipay.sofa.runtime.health.BizCallbackCheckHandler;
import com.alipay.sofa.runtime.health.service.HealthCheckServiceStartListener;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.alipay.sofa.runtime.spi.health.CheckHandler;
import com.alipay.sofa.runtime.utils.SofaGuiceModule;
import com.google.inject.multibindings.Multibinder;

/**
 * Runtime Module for Guice: the runtime's own check handlers and event listeners.
 */
public class RuntimeModule extends SofaGuiceModule {

    @Override
    protected void configure() {
        // Multibinder merges every module's contributions for a type, so this handler joins any
        // other CheckHandler bindings instead of replacing them.
        Multibinder.newSetBinder(binder(), CheckHandler.class).addBinding()
            .to(BizCallbackCheckHandler.class);

        // One set binder serves both listeners, so an injected Set<SofaRuntimeEventListener> holds
        // them both.
        Multibinder<SofaRuntimeEventListener> listenerBinder = Multibinder.newSetBinder(binder(),
            SofaRuntimeEventListener.class);
        listenerBinder.addBinding().to(HealthCheckServiceStartListener.class);
        listenerBinder.addBinding().to(ComponentInfoDumpListener.class);
    }
}
