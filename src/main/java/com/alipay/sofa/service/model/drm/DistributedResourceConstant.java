package com.alipay.sofa.service.model.drm;

/**
 * Marker for the types of the old dynamic resource API (DistributedResource, JMXServer). It
 * declares no names, so its implementers' own fields and inherited ones stay unambiguous; the
 * switches live in com.alipay.drm.client.api.model.DistributedResourceConstant.
 */
public interface DistributedResourceConstant {
}
