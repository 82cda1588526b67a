package com.alipay.sofa.service.model.drm;

/**
 * 
 * 分布式资源操作入参
 * 
 */
public class DistributedResourceOperationParameters {
}
