package com.alipay.sofa.rpc.process;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;

/**
 * Hooks for plain beans function
 */
public interface ProcessHookService {

    /**
     * hook before provide
     *
     * @param serviceMetadata serviceMetadata
     */
    void preProvide(ServiceMetadata serviceMetadata);

    /**
     * hook before consume
     *
     * @param serviceMetadata serviceMetadata
     */
    void preConsume(ServiceMetadata serviceMetadata);

    /**
     * hook after provide
     *
     * @param serviceMetadata serviceMetadata
     */
    void afterProvide(ServiceMetadata serviceMetadata);

    /**
     * hook after consume
     *
     * @param serviceMetadata serviceMetadata
     */
    void afterConsume(ServiceMetadata serviceMetadata);
}
