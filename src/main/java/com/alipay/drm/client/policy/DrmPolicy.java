package com.alipay.drm.client.policy;

import com.alipay.drm.client.api.model.DistributedResourceAttribute;

/**
 * dataid config execute policy
 *
 */
public interface DrmPolicy {

    /**
     * execute prior dataid policy
     *
     * @param resourceAttribute
     * @param stringValue
     * @param dataId
     * @return
     */
    String executeByPolicy(DistributedResourceAttribute resourceAttribute, String stringValue,
                         String dataId);

    /**
     * update global data policy cache
     *
     * @param resourceAttribute
     * @param stringValue
     * @param dataId
     */
    void updatePolicyData(DistributedResourceAttribute resourceAttribute, String stringValue,
                          String dataId);

    /**
     * get global value form policy
     *
     * @param resourceAttribute
     * @param dataId
     * @return
     */
    String getGlobalValue(DistributedResourceAttribute resourceAttribute, String dataId);

    /**
     * get app value form policy
     *
     * @param resourceAttribute
     * @param dataId
     * @return
     */
    String getAppValue(DistributedResourceAttribute resourceAttribute, String dataId);

    /**
     * is global dataid
     *
     * @param resourceAttribute
     * @param dataId
     * @return
     */
    boolean isGlobalDataId(DistributedResourceAttribute resourceAttribute, String dataId);

    /**
     * unregister dataid from policy
     *
     * @param resourceAttribute
     * @param dataId
     */
    void unregister(DistributedResourceAttribute resourceAttribute, String dataId);

}
