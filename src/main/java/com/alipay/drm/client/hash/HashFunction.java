package com.alipay.drm.client.hash;

/**
 * @Description: 哈希函数接口
 */
public interface HashFunction {
    /**
     * hash方法
     *
     * @param key key
     * @return hash 值
     */
    public int hash(Object key);
}
