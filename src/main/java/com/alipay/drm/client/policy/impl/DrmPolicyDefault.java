/*
 * Pass-through policy: it returns the pushed value unchanged, keeps no state, reports no global or
 * app value and never treats a data id as global.
 */
package com.alipay.drm.client.policy.impl;

import com.alipay.drm.client.api.model.DistributedResourceAttribute;
import com.alipay.drm.client.policy.DrmPolicy;

public class DrmPolicyDefault implements DrmPolicy {

    @Override
    public String executeByPolicy(DistributedResourceAttribute attr, String stringValue, String dataId) {
        // No scope resolution is done, so the caller gets back exactly the value it passed, null
        // included.
        return stringValue;
    }

    @Override
    public void updatePolicyData(DistributedResourceAttribute attr, String stringValue, String dataId) {

    }

    @Override
    public String getGlobalValue(DistributedResourceAttribute attribute, String dataId) {
        return null;
    }

    @Override
    public String getAppValue(DistributedResourceAttribute attribute, String dataId) {
        return null;
    }


    /**
     * Because this always returns false, no data id is ever reported as a global one.
     */
    @Override
    public boolean isGlobalDataId(DistributedResourceAttribute attr, String dataId) {
        return false;
    }

    @Override
    public void unregister(DistributedResourceAttribute attr, String dataId) {

    }
}
