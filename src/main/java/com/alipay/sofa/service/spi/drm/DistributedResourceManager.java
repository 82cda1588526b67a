/*
 * Declares a deprecated contract for registering beans as distributed resources, optionally under
 * a given id, and for finding, resetting, unregistering and uninstalling them.
 */
package com.alipay.sofa.service.spi.drm;

import com.alipay.sofa.service.model.drm.DistributedResource;

import java.util.Collection;

@Deprecated
public interface DistributedResourceManager {

    void init();

    DistributedResource register(Object bean);
    
    DistributedResource register(Object bean, String resourceId);

    void unregister(String resourceId);

    Collection<DistributedResource> findAllResources();

    DistributedResource findResourceById(String resourceId);

    void resetAll();

    void uninstallResource(Object bean);
}
