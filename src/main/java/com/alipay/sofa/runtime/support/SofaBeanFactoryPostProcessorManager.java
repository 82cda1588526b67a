/*
 * Supplies the list of SofaBeanFactoryPostProcessor instances by asking the shared Guice injector
 * for its List binding.
 */
package com.alipay.sofa.runtime.support;

import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.spring.SofaBeanFactoryPostProcessor;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.List;

public class SofaBeanFactoryPostProcessorManager implements
                                                 com.alipay.sofa.runtime.spi.manager.SofaBeanFactoryPostProcessorManager {

    @Override
    public List<SofaBeanFactoryPostProcessor> getSofaBeanFactoryPostProcessors() {

        // The anonymous subclass keeps the generic element type, which List.class alone would lose
        // to erasure.
        TypeLiteral<List<SofaBeanFactoryPostProcessor>> typeLiteral = new TypeLiteral<List<SofaBeanFactoryPostProcessor>>() {
        };
        Key<List<SofaBeanFactoryPostProcessor>> key = Key.get(typeLiteral);

        // SofaFrameworkHolder.injector must already be set, or this line throws.
        return SofaFrameworkHolder.injector.getInstance(key);
    }
}
