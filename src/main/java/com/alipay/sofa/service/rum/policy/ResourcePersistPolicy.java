/*
 * Declares the step that stores a new attribute value; it runs before the update step and may
 * throw IOException.
 */
package com.alipay.sofa.service.rum.policy;

import com.alipay.sofa.service.model.drm.DistributedResourceAttribute;

import java.io.IOException;

/**
 * 分布式资源持久化类
 */
public interface ResourcePersistPolicy {
    
   public void persistResource(DistributedResourceAttribute resourceAttribute, Object realTarget, String value) throws IOException;
}
