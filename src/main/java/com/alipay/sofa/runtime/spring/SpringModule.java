/*
 * Guice module that adds the Spring bean check handler to the shared set of CheckHandler bindings.
 */
package com.alipay.sofa.runtime.spring;

import com.alipay.sofa.runtime.spi.health.CheckHandler;
import com.alipay.sofa.runtime.spring.health.SpringBeanCheckHandler;
import com.alipay.sofa.runtime.utils.SofaGuiceModule;
import com.google.inject.multibindings.Multibinder;

/**
 * Spring Module for Guice
 *
 *
 */
public class SpringModule extends SofaGuiceModule {

    @Override
    protected void configure() {
        //CheckHandler
        Multibinder<CheckHandler> checkHandlerMultibinder = Multibinder.newSetBinder(binder(),
            CheckHandler.class);
        // Multibinder adds one entry to the set, so other modules can contribute further handlers
        // to the same set.
        checkHandlerMultibinder.addBinding().to(SpringBeanCheckHandler.class);
    }
}
