/*
 * Connects each attribute of a resource to the config registry. assembly first loads and applies
 * the attribute's initial value, then subscribes to its dataId and, for an attribute with a global
 * scope, to the global dataId too. Subscriptions are made once per dataId, so attributes that map
 * to the same dataId share one subscriber. unregister reverses this: it drops the app dataId
 * subscriber and, for a global attribute, removes the attribute from the holder and drops the
 * global subscriber only when no attribute remains under it.
 */
package com.alipay.drm.client.assembly.confreg;

import com.alipay.config.client.registration.SubscriberRegistration;
import com.alipay.drm.client.api.model.DistributedResource;
import com.alipay.drm.client.api.model.DistributedResourceAttribute;
import com.alipay.drm.client.assembly.DistributedResourceAssembly;
import com.alipay.drm.client.assembly.DistributedResourceAttributeHolder;
import com.alipay.drm.client.assembly.LocalValueCache;
import com.alipay.drm.client.assembly.ResourceInitializer;
import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.policy.DrmPolicyExecutor;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 组装器，通过服务注册管理能力，注册感兴趣的订阅，并且内部会维护一些相关状态
 */
public class ConfregAssembly implements DistributedResourceAssembly {

    /**
     * Lazily created under the class lock in getInstance; it owns the one ConfregClient, so every
     * registration goes through one subscriber map.
     */
    private static ConfregAssembly confregAssembly;

    /**
     * 与服务注册中心交互的IO操作类
     */
    private ConfregClient confregClient = new ConfregClient();

    private ConfregDataBuilder confregDataBuilder = new ConfregDataBuilder();

    /**
     * 获取单例
     */
    public synchronized static ConfregAssembly getInstance() {
        if (null == confregAssembly) {
            confregAssembly = new ConfregAssembly();
        }
        return confregAssembly;
    }

    @Override
    public Object assembly(DistributedResource distributedResource) {
        if(DrmLogger.log_boot.isInfoEnabled()){
            DrmLogger.log_boot.info("Register confreg subscribers for ["+distributedResource.getId()+"]");
        }

        Map<String, DistributedResourceAttribute> attributes = distributedResource.getAttributes();
        // Attributes are handled one at a time. The first failure ends the loop, wrapped with the
        // attribute name, and attributes handled before it stay initialized and subscribed.
        for (DistributedResourceAttribute attribute : attributes.values()) {
            try {
                /* 初始化属性值 */
                ResourceInitializer.getInstance().initAttribute(attribute);

                /* 注册到服务注册中心，进行消息订阅 */
                String dataId = ConfregDataBuilder.buildDataId(attribute);
                registerConfreg(dataId);

                /* 如果是全局属性的话，需要额外做一层的注册事情，因为全局属性可以更新多个应用，而非自己的应用(app) */
                if(StringUtils.isNotBlank(attribute.getGlobalScope())){
                    String globalDataId = ConfregDataBuilder.buildGlobalDataId(attribute);
                    registerConfreg(globalDataId);
                }
            } catch (Exception e) {
                throw new RuntimeException("Assembly drm attribute["+ attribute.getAttrName() +"] exception",e);
            }
        }
        return null;
    }

    /**
     * Synchronized so the contains check and the registration act as one step; otherwise two
     * threads could each register a subscriber for the same dataId.
     */
    private synchronized void registerConfreg(String dataId){
        if(!confregClient.containsDataId(dataId)){
            /* 每个需要订阅的属性，都会在这儿进行注册 */
            SubscriberRegistration registration = confregDataBuilder.buildSubscriberRegistration(dataId);
            //注册一致性协议监听
            confregClient.registerDataSubscriber(registration);
        }
    }

    @Override
    public void unregister(DistributedResource distributedResource) throws Exception {
        Map<String, DistributedResourceAttribute> attributes = distributedResource.getAttributes();
        for (DistributedResourceAttribute attribute : attributes.values()) {

            /* 从服务注册中心取消消息订阅 */
            confregClient.unregisterSubscriber(ConfregDataBuilder.buildDataId(attribute));

            /* 如果是全局属性的话，需要额外做一层的反注册事情 */
            if(StringUtils.isNotBlank(attribute.getGlobalScope())) {
                DrmPolicyExecutor.unregisterDataId(attribute,ConfregDataBuilder.buildDataId(attribute));

                //只有globalAttributeHolder没有该globalDataId下的属性应用，才需要对consreg进行反注册操作
                String globalDataId = ConfregDataBuilder.buildGlobalDataId(attribute);
                // Removing the attribute first lets the cache check below see whether any other
                // attribute still uses this global dataId.
                DistributedResourceAttributeHolder.removeGlobalAttribute(globalDataId, attribute);
                LocalValueCache localValueCache = DistributedResourceAttributeHolder.getCaches().get(globalDataId);
                // A null cache means removeGlobalAttribute emptied the list and dropped the cache,
                // or no cache existed, so the shared global subscriber is released only then.
                if(null==localValueCache) {
                    confregClient.unregisterSubscriber(globalDataId);
                }
            }
        }
    }
}
