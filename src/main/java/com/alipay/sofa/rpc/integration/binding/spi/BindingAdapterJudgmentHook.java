package com.alipay.sofa.rpc.integration.binding.spi;

import com.alipay.sofa.rpc.api.binding.RpcBinding;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;

/**
 * Extension point that decides whether a binding should be processed
 *
 */
public interface BindingAdapterJudgmentHook<T extends RpcBinding, M extends SofaRuntimeContext> {
    /**
     * Server judgment
     * @param contract {@link com.alipay.sofa.runtime.spi.binding.Contract}
     * @param binding {@link com.alipay.sofa.rpc.api.binding.RpcBinding}
     * @param target Service instance
     * @param sofaRuntimeContext runtime context
     * @return The determination result is true, otherwise false
     */
    boolean outBindingJudgment(Object contract, T binding, Object target, M sofaRuntimeContext);

    /**
     * Client judgment
     * @param contract {@link com.alipay.sofa.runtime.spi.binding.Contract}
     * @param binding {@link com.alipay.sofa.rpc.api.binding.RpcBinding}
     * @param sofaRuntimeContext runtime context
     * @return The determination result is true, otherwise false
     */
    boolean inBindingJudgment(Object contract, T binding, M sofaRuntimeContext);
}
