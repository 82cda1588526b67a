/*
 * Sends each policy operation to the DrmPolicy registered for the attribute's policy value.
 * DEFAULT maps to a DrmPolicyDefault and ROUTE_CLIENT to a DrmRouteClientPolicy; both are created
 * once in the static block and shared by every caller. The execute, update and two get-value
 * methods are synchronized on the class, so those four never run concurrently with each other;
 * executeIsGlobalDataId and unregisterDataId take no lock.
 */
package com.alipay.drm.client.policy;

import com.alipay.drm.client.api.model.DistributedResourceAttribute;
import com.alipay.drm.client.policy.constants.DrmPolicyEnum;
import com.alipay.drm.client.policy.impl.DrmPolicyDefault;
import com.alipay.drm.client.policy.impl.DrmRouteClientPolicy;

import java.util.HashMap;
import java.util.Map;

/**
 * dataid policy executor
 *
 */
public class DrmPolicyExecutor {

    /**
     * Filled only in the static initializer and never changed afterwards, so every lookup reads
     * the same two-entry map.
     */
    private static final Map<DrmPolicyEnum, DrmPolicy> map;

    static {
        map = new HashMap<DrmPolicyEnum, DrmPolicy>();
        map.put(DrmPolicyEnum.DEFAULT,new DrmPolicyDefault());
        map.put(DrmPolicyEnum.ROUTE_CLIENT, new DrmRouteClientPolicy());
    }

    public static synchronized String execute(DistributedResourceAttribute resourceAttribute, String stringValue,
                              String dataId){
        // A policy value with no entry, including null, makes map.get return null, and the call
        // then throws NullPointerException.
        return map.get(resourceAttribute.getPolicy()).executeByPolicy(resourceAttribute, stringValue,
            dataId);
    }

    public static synchronized void executeUpdateData(DistributedResourceAttribute resourceAttribute, String stringValue,
                                                      String dataId){
        map.get(resourceAttribute.getPolicy()).updatePolicyData(resourceAttribute, stringValue, dataId);
    }

    public static synchronized String executeGetGlobalValue(DistributedResourceAttribute resourceAttribute, String dataId){
         return map.get(resourceAttribute.getPolicy()).getGlobalValue(resourceAttribute, dataId);
    }

    public static synchronized String executeGetAppValue(DistributedResourceAttribute resourceAttribute, String dataId){
        return map.get(resourceAttribute.getPolicy()).getAppValue(resourceAttribute, dataId);
    }

    public static boolean executeIsGlobalDataId(DistributedResourceAttribute resourceAttribute, String dataId){
        return map.get(resourceAttribute.getPolicy()).isGlobalDataId(resourceAttribute, dataId);
    }

    public static void unregisterDataId(DistributedResourceAttribute resourceAttribute, String dataId){
        map.get(resourceAttribute.getPolicy()).unregister(resourceAttribute, dataId);
    }


}
