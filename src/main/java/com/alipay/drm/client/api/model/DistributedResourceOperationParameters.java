package com.alipay.drm.client.api.model;

/**
 * 分布式资源管理中心资源管理方法参数封装类
 * 
 *
 */
public class DistributedResourceOperationParameters {

}
