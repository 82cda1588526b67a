/*
 * Callbacks that ConfregRegistryService invokes around each publish, unPublish, subscribe and
 * unSubscribe, once per hook in its current set.
 */
package com.alipay.sofa.rpc.registry;

import com.alipay.sofa.rpc.registry.spi.SubscribeCallback;

public interface RegistryServiceHook {

    public void afterPublish(String appName, String serviceName, String serviceData, String group);
    
    public void beforePublish(String appName, String serviceName, String serviceData, String group);
    
    public void afterSubscribe(String appName, String serviceName, SubscribeCallback callback, String group);
    
    public void beforeSubscribe(String appName, String serviceName, SubscribeCallback callback, String group);
    
    /**
     * The int results of both unpublish hooks are added into the count that unPublish returns.
     */
    public int beforeUnPublish(String appName, String serviceName, String group);
    
    public int afterUnPublish(String appName, String serviceName, String group);
    
    public void beforeUnSubscribe(String serviceName, String group);
    
    public void afterUnSubscribe(String serviceName, String group);
    
}
