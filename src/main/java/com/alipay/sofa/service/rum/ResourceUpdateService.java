/*
 * Declares the one entry point that gives a distributed resource attribute a new string value on a
 * target object and persists it.
 */
package com.alipay.sofa.service.rum;

import com.alipay.sofa.service.model.drm.DistributedResourceAttribute;

public interface ResourceUpdateService {
    
    /**
     * 对分布式资源进行赋值和持久化
     * @param resourceAttribute 
     * @param realTarget 
     * @param value 
     */
    public void updateResource(DistributedResourceAttribute resourceAttribute, Object realTarget, String value);
}
