package com.alipay.sofa.rpc.core.registry;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;

/**
 * A registry that services are published to and references subscribe at.
 */
public interface RpcRegistry {

    String getRpcRegistryName();

    void publish(ServiceMetadata serviceMetadata);

    /**
     * @return how many publications were withdrawn
     */
    int unPublish(ServiceMetadata serviceMetadata);

    void subscribe(ServiceMetadata serviceMetadata, RpcRegistryCallback subscribeCallback);

    boolean unSubscribe(ServiceMetadata serviceMetadata);
}
