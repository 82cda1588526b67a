/*
 * Declares callbacks that receive service metadata when providers or consumers are registered or
 * unregistered; the consumer callback also receives an extra object.
 */
package com.alipay.sofa.rpc.process;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;

public interface MultiDeployProcessHook {

    void registerProvider(ServiceMetadata serviceMetadata);

    void registerConsumer(ServiceMetadata serviceMetadata,
                          Object object);

    void unRegisterProvider(ServiceMetadata serviceMetadata);

    void unRegisterConsumer(ServiceMetadata serviceMetadata);
}
