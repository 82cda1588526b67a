/*
 * Carries out an attribute update in two steps. It first persists the new value through the
 * persist policy mapped to the attribute, then applies the value through the mapped update policy.
 * Because of this order, a value may already be stored when applying it fails. Either step is
 * skipped when no policy is registered for the attribute's type.
 */
package com.alipay.sofa.service.rum.impl;

import com.alipay.sofa.service.drm.assembly.DistributedResourceLogger;
import com.alipay.sofa.service.model.drm.DistributedResourceAttribute;
import com.alipay.sofa.service.rum.ResourceUpdateService;
import com.alipay.sofa.service.rum.policy.ResourcePersistPolicy;
import com.alipay.sofa.service.rum.policy.ResourceUpdatePolicy;

public class ResourceUpdateServiceImpl implements ResourceUpdateService, DistributedResourceLogger {
    
    @Override
    public void updateResource(DistributedResourceAttribute resourceAttribute, Object realTarget, String value) {
        // Both arguments are checked before anything is logged or any policy runs; the value
        // itself may be null.
        if (null == resourceAttribute) {
            throw new IllegalArgumentException("Attribute can not be null");
        }
        if (null == realTarget) {
            throw new IllegalArgumentException("Resource target can not be null");
        }
        // The resource may be null here, so the log message prints null for its id instead of
        // dereferencing it.
        if (log_monitor.isInfoEnabled()) {
            log_monitor.info("Resource [" + (null != resourceAttribute.getResource() ? resourceAttribute.getResource().getId() : null) + "] attribute [" + resourceAttribute.getAttrName() + "] updating value to [" + value + "]");
        }
        
        try {
            
            // Runs before the update step, so the policies mapped by ResourcePolicyManager see
            // persistence happen first.
            ResourcePersistPolicy resourcePersistPolicy = ResourcePolicyManager.getResourcePersistPolicy(resourceAttribute);
            if (resourcePersistPolicy != null) {
                if (log_monitor.isInfoEnabled()) {
                    log_monitor.info("Execute persist policy [" + resourcePersistPolicy.getClass().getName() + "]");
                }
                
                resourcePersistPolicy.persistResource(resourceAttribute, realTarget, value);
            }
            
            // Under the Lazy type the registered policy does nothing, so only the persist step
            // acts.
            ResourceUpdatePolicy resourceUpdatePolicy = ResourcePolicyManager.getResourceUpdatePolicy(resourceAttribute);
            if (resourceUpdatePolicy != null) {
                if (log_monitor.isInfoEnabled()) {
                    log_monitor.info("Execute attribute update policy [" + resourceUpdatePolicy.getClass().getName() + "]");
                }
                
                resourceUpdatePolicy.updateResource(resourceAttribute, realTarget, value);
            }
            
        } catch (Exception e) {
            // Every failure, including IOException from persistence, is logged once here and
            // rethrown unchecked with the cause attached.
            log_monitor.error("Execute resource update error", e);
            throw new RuntimeException("Execute resource update error", e);
        }
    }
}
