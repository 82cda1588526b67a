/*
 * Contract for wiring a distributed resource's attributes to a remote source and later detaching
 * them.
 */
package com.alipay.drm.client.assembly;

import com.alipay.drm.client.api.model.DistributedResource;

public interface DistributedResourceAssembly {

    Object assembly(DistributedResource resource);

    void unregister(DistributedResource resource) throws Exception;
}
