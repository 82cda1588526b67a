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
     * @param data
     * @param serverData
     * @return
     */
    String executeByPolicy(DistributedResourceAttribute resourceAttribute, String data,
                         String serverData);

    /**
     * update global data policy cache
     *
     * @param resourceAttribute
     * @param pullData
     * @param serverData
     */
    void updatePolicyData(DistributedResourceAttribute resourceAttribute, String pullData,
                          String serverData);

    /**
     * get global value form policy
     *
     * @param resourceAttribute
     * @param data
     * @return
     */
    String getGlobalValue(DistributedResourceAttribute resourceAttribute, String data);

    /**
     * get app value form policy
     *
     * @param resourceAttribute
     * @param data
     * @return
     */
    String getAppValue(DistributedResourceAttribute resourceAttribute, String data);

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
