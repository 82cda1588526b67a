/*
 * Maps policy types to the update and persist policy objects that ResourceUpdateServiceImpl looks
 * up for each attribute. There are two static concurrent maps, one for each kind of policy, and
 * static initializers fill them with the default and lazy update policies and the default and
 * on-update persist policies. Each lookup reads the policy type from the attribute's policy info
 * and returns whatever is registered for that type. It returns null when nothing is registered,
 * and the caller treats null as a step to skip. Registering again under the same type replaces the
 * earlier entry for all later lookups.
 */
package com.alipay.sofa.service.rum.impl;

import com.alipay.sofa.service.model.drm.DistributedResourceAttribute;
import com.alipay.sofa.service.model.drm.DistributedResourcePersistPolicyInfo;
import com.alipay.sofa.service.model.drm.DistributedResourceUpdatePolicyInfo.Policy;
import com.alipay.sofa.service.rum.policy.ResourcePersistPolicy;
import com.alipay.sofa.service.rum.policy.ResourceUpdatePolicy;
import com.alipay.sofa.service.rum.policy.persist.DefaultResourcePersistPolicy;
import com.alipay.sofa.service.rum.policy.persist.OnUpdateResourcePersistPolicy;
import com.alipay.sofa.service.rum.policy.update.DefaultResourceUpdatePolicy;
import com.alipay.sofa.service.rum.policy.update.LazyResourceUpdatePolicy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourcePolicyManager {
    
    /**
     * Keyed by update policy type; a ConcurrentHashMap so registration and lookup can run on
     * different threads.
     */
    static Map<Policy, ResourceUpdatePolicy> resourceUpdatePolicies = new ConcurrentHashMap<Policy, ResourceUpdatePolicy>();
    
    public static ResourceUpdatePolicy getResourceUpdatePolicy(DistributedResourceAttribute distributedResourceAttribute) {
        // The attribute must carry update policy info; a null policy type makes
        // ConcurrentHashMap.get throw NullPointerException.
        Policy updatePolicyType = distributedResourceAttribute.getUpdatePolicyInfo().getPolicy();
        return resourceUpdatePolicies.get(updatePolicyType);
    }
    
    public static void registerResourceUpdatePolicy(Policy updatePolicy, ResourceUpdatePolicy resourceUpdatePolicy){
        resourceUpdatePolicies.put(updatePolicy, resourceUpdatePolicy);
    }

    static {
        // Fills the update map as soon as the class is initialized, so the first lookup already
        // sees both entries.
        registerResourceUpdatePolicy(Policy.Default, new DefaultResourceUpdatePolicy()); //默认策略
        registerResourceUpdatePolicy(Policy.Lazy, new LazyResourceUpdatePolicy()); //延迟策略
    }
    
    
    /**
     * Declared above the block that fills it, because static initializers run in text order and a
     * block placed above this line would find the map still null.
     */
    static Map<DistributedResourcePersistPolicyInfo.Policy, ResourcePersistPolicy> resourcePersistPolicies = new ConcurrentHashMap<DistributedResourcePersistPolicyInfo.Policy, ResourcePersistPolicy>();
    
    public static ResourcePersistPolicy getResourcePersistPolicy(DistributedResourceAttribute distributedResourceAttribute) {
        // Same rule as the update lookup: persist policy info must be present and its policy type
        // must be non-null.
        DistributedResourcePersistPolicyInfo.Policy persistPolicyType = distributedResourceAttribute.getPersistPolicyInfo().getPolicy();
        return resourcePersistPolicies.get(persistPolicyType);
    }
    
    public static void registerResourcePersistPolicy(DistributedResourcePersistPolicyInfo.Policy persistPolicy, ResourcePersistPolicy resourcePersistPolicy){
        resourcePersistPolicies.put(persistPolicy, resourcePersistPolicy);
    }

    static {
        // With Default mapped to a policy that stores nothing, only OnUpdate attributes write
        // anything to disk.
        registerResourcePersistPolicy(DistributedResourcePersistPolicyInfo.Policy.Default, new DefaultResourcePersistPolicy()); //默认策略
        registerResourcePersistPolicy(DistributedResourcePersistPolicyInfo.Policy.OnUpdate, new OnUpdateResourcePersistPolicy()); //更新时持久化
    }
}
