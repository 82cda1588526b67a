package com.alipay.drm.client.hash;

/**
 * @Description: 虚拟节点接口
 */
public interface HashNode {
    /**
     * 获取节点名称
     *
     * @return 节点名称
     */
    public String getNodeName();
}
