/*
 * Declares a phase chain that reports whether it is empty and runs its phases over one shared
 * address context.
 */
package com.alipay.sofa.rpc.addressing.spi.handler;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;

/**
 * phase链接口
 */
public interface IPhaseChain {
    boolean isEmpty();

    void doPhases(ServiceMetadata serviceMetadata,SofaAddressContext sofaAddressContext, Object... args);
}
