package com.alipay.sofa.rpc.integration.binding.spi;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.runtime.spi.binding.Binding;
import com.alipay.sofa.runtime.spi.binding.Contract;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;

/**
 * Extension point that provides the ability to assemble SOFARPC metadata
 *
 */
public interface BindingAdapterHook<T extends Binding, M extends ServiceMetadata> {
    /**
     * Create metadata with binding
     * @param contract {@link com.alipay.sofa.runtime.spi.binding.Contract}
     * @param runtimeContext runtime context
     * @return {@link com.alipay.sofa.rpc.core.context.ServiceMetadata}
     */
    M createMetadata(Contract contract, SofaRuntimeContext runtimeContext);

    /**
     * Post process
     * @param metadata metadata
     * @param binding rpc binding
     * @param sofaRuntimeContext sofaRuntimeContext
     * @param isRef Whether the is reference
     */
    void postProcess(M metadata, T binding, SofaRuntimeContext sofaRuntimeContext, boolean isRef);
}
