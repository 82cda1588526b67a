package com.alipay.sofa.service.drm.assembly;

import com.alipay.sofa.service.model.drm.DistributedResource;

/**
 * 分布式资源展示接口
 */
public interface DistributedResourceAssembly {
    /**
     * 将分布式资源展示出去
     */
    Object assembly(DistributedResource distributedResource);
}
