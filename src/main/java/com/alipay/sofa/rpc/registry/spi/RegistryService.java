package com.alipay.sofa.rpc.registry.spi;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;

/**
 * Publishes provider data under a service name and delivers the data published under a name to
 * its subscribers.
 */
public interface RegistryService {

    void publish(String serviceName, String serviceData, ServiceMetadata serviceMetadata);

    /**
     * @return how many publications were withdrawn
     */
    int unPublish(String serviceName, ServiceMetadata serviceMetadata);

    void subscribe(String appName, String serviceName, SubscribeCallback callback, String group);

    /**
     * @return false when the service was not subscribed
     */
    boolean unSubscribe(String serviceName, String group);
}
