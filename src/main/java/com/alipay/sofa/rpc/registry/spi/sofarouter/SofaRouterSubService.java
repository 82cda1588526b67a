package com.alipay.sofa.rpc.registry.spi.sofarouter;

import com.alipay.sofa.rpc.registry.spi.SubscribeCallback;

/**
 * Subscribes to the router group data in the config registry.
 */
public interface SofaRouterSubService {

    void subscribe(String appName, String dataId, SubscribeCallback callback, String group);

    boolean unSubscribe(String appName, String dataId, String group);
}
