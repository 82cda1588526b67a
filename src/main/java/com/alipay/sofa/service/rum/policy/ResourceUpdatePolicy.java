/*
 * Declares the step that applies a new string value to the target object, after persistence.
 */
package com.alipay.sofa.service.rum.policy;

import com.alipay.sofa.service.model.drm.DistributedResourceAttribute;

/**
 * Resource 资源更新策略
 */
public interface ResourceUpdatePolicy {
    
    public void updateResource(DistributedResourceAttribute resourceAttribute, Object realTarget, String value);

}
