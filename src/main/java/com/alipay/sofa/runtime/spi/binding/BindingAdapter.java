/*
 * Describes how one binding type publishes and withdraws a service (out binding) and creates and
 * drops a reference (in binding); getBindingType and getBindingClass let a caller pick the adapter
 * for a binding.
 */
package com.alipay.sofa.runtime.spi.binding;

import com.alipay.sofa.runtime.api.binding.BindingType;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;

/**
 * Publishes a service (out binding) or creates a reference (in binding) over one binding type.
 */
public interface BindingAdapter<T extends Binding> {

    /**
     * T ties the adapter to one Binding subclass, so binding arrives already typed, and the out
     * side also gets the target object being published.
     */
    void preOutBinding(Object contract, T binding, Object target,
                       SofaRuntimeContext sofaRuntimeContext);

    Object outBinding(Object contract, T binding, Object target,
                      SofaRuntimeContext sofaRuntimeContext);

    void preUnoutBinding(Object contract, T binding, Object target,
                         SofaRuntimeContext sofaRuntimeContext);

    void postUnoutBinding(Object contract, T binding, Object target,
                          SofaRuntimeContext sofaRuntimeContext);

    /**
     * No target is passed here; the returned object is what the reference yields.
     */
    Object inBinding(Object contract, T binding, SofaRuntimeContext sofaRuntimeContext);

    void unInBinding(Object contract, T binding, SofaRuntimeContext sofaRuntimeContext);

    BindingType getBindingType();

    Class<T> getBindingClass();
}
