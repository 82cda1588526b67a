/*
 * Subscribes each attribute of a distributed resource through the shared RegisterClient, and
 * removes those subscriptions on unregister. For every attribute, assembly initializes it and
 * builds its dataId, plus a global dataId when a global scope is set. It then asks the client to
 * subscribe to each dataId the client does not already hold. Unregister drops the per-attribute
 * subscription. For global-scoped attributes it also detaches the attribute from the global
 * dataId, and drops that shared subscription only if no local value cache remains for it.
 */
package com.alipay.drm.client.assembly.register;

import com.alipay.drm.client.api.model.DistributedResource;
import com.alipay.drm.client.api.model.DistributedResourceAttribute;
import com.alipay.drm.client.assembly.DistributedResourceAssembly;
import com.alipay.drm.client.assembly.DistributedResourceAttributeHolder;
import com.alipay.drm.client.assembly.LocalValueCache;
import com.alipay.drm.client.assembly.ResourceInitializer;
import com.alipay.drm.client.assembly.confreg.ConfregDataBuilder;
import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.policy.DrmPolicyExecutor;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 订阅关系注册组件
 */
public class RegisterAssembly implements DistributedResourceAssembly {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * partly built instance.
     */
    private static volatile RegisterAssembly registerAssembly;

    private RegisterClient registerClient;

    private RegisterAssembly() {
        registerClient = RegisterClient.getInstance();
    }

    public static RegisterAssembly getInstance() {
        if (null == registerAssembly) {
            synchronized (RegisterAssembly.class) {
                if (null == registerAssembly) {
                    registerAssembly = new RegisterAssembly();
                }
            }
        }
        return registerAssembly;
    }

    @Override
    public Object assembly(DistributedResource distributedResource) {
        if (DrmLogger.log_boot.isInfoEnabled()) {
            DrmLogger.log_boot.info("Register zdrmdata subscribers for [" + distributedResource.getId() + "]");
        }

        Map<String, DistributedResourceAttribute> attributes = distributedResource.getAttributes();
        // A failure on one attribute is wrapped with its name and rethrown, which ends the loop,
        // so attributes after it are not registered.
        for (DistributedResourceAttribute attribute : attributes.values()) {
            try {
                // the attribute must be initialized before buildDataId
                ResourceInitializer.getInstance().initAttribute(attribute);

                // register by dataId
                String dataId = ConfregDataBuilder.buildDataId(attribute);
                register(dataId);

                // register by global dataId
                if (StringUtils.isNotBlank(attribute.getGlobalScope())) {
                    // register global dataId only one time
                    String globalDataId = ConfregDataBuilder.buildGlobalDataId(attribute);
                    register(globalDataId);
                }
            } catch (Exception e) {
                throw new RuntimeException("Assembly drm attribute[" + attribute.getAttrName() + "] exception", e);
            }
        }
        return null;
    }

    /**
     * Synchronized so the contains check and the register act as one step. Without it, two
     * resources sharing a global dataId could both pass the check, and the second put would
     * replace the first subscriber with a fresh one.
     */
    private synchronized void register(String dataId) {
        if (!registerClient.containsDataId(dataId)) {
            registerClient.register(dataId);
        }
    }

    @Override
    public void unregister(DistributedResource distributedResource) throws Exception {
        Map<String, DistributedResourceAttribute> attributes = distributedResource.getAttributes();
        for (DistributedResourceAttribute attribute : attributes.values()) {
            // unregister by dataId
            registerClient.unregisterSubscriber(ConfregDataBuilder.buildDataId(attribute));
            // unregister by global dataId
            if (StringUtils.isNotBlank(attribute.getGlobalScope())) {
                // Runs only for global-scoped attributes and uses the attribute's own dataId, not
                // the global one.
                DrmPolicyExecutor.unregisterDataId(attribute, ConfregDataBuilder.buildDataId(attribute));
                String globalDataId = ConfregDataBuilder.buildGlobalDataId(attribute);
                // The attribute must be removed before the cache lookup below, so the lookup
                // reflects what remains after this attribute is gone.
                DistributedResourceAttributeHolder.removeGlobalAttribute(globalDataId, attribute);
                LocalValueCache localValueCache = DistributedResourceAttributeHolder.getCaches().get(globalDataId);
                // The shared global subscription is dropped only when the holder has no cache left
                // for that global dataId.
                if (null == localValueCache) {
                    registerClient.unregisterSubscriber(globalDataId);
                }
            }
        }
    }

}
