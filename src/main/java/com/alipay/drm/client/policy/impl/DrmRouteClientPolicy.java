/*
 * Resolves an attribute's effective value when the attribute can be pushed both at a global scope
 * and at an app scope. Both stores are static, so every instance shares them: the global map keys
 * by "resourceId.attrName", and the app map adds a nested key of the app name. updatePolicyData
 * records each push into the store that isGlobalDataId selects, and executeByPolicy decides which
 * value wins, with a non-blank app value taking precedence over the global one.
 */
package com.alipay.drm.client.policy.impl;

import com.alipay.drm.client.api.model.DistributedResourceAttribute;
import com.alipay.drm.client.assembly.confreg.ConfregDataBuilder;
import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.policy.DrmPolicy;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DrmRouteClientPolicy implements DrmPolicy {

    private static final Map<String, String> globalMap = new HashMap<String, String>();

    private static final Map<String, Map<String, String>> appMap = new HashMap<String, Map<String, String>>();

    /**
     * For a global push, a stored non-blank app value for this attribute and app is returned
     * instead of the pushed value; for an app push, a blank value falls back to the stored global
     * value, or "" if there is none. Example: with app value "B" stored, a global push of "A"
     * yields "B"; an app push of "" with global "A" stored yields "A".
     */
    @Override
    public synchronized String executeByPolicy(DistributedResourceAttribute attr, String stringValue, String dataId) {
        boolean isGlobalDataId = this.isGlobalDataId(attr, dataId);
        DrmLogger.log_monitor.info("Run with global policy:" + attr.getPolicy().getDesc());
        // resourceId.name
        String attributeId = attr.getResource().getId() + "." + attr.getAttrName();
        // app name
        String appName = attr.getResource().getApp();
        if (isGlobalDataId) {
            DrmLogger.log_monitor.info("Global scope value: " + stringValue);
            if (appMap.get(attributeId) != null && StringUtils.isNotBlank(appMap.get(attributeId).get(appName))) {
                DrmLogger.log_monitor.info("App scope value enabled: " + appMap.get(attributeId));
                return appMap.get(attributeId).get(appName);
            } else {
                DrmLogger.log_monitor.info("Global scope value enabled: " + stringValue);
                return stringValue;
            }
        } else {
            DrmLogger.log_monitor.info("App scope value: " + stringValue);
            if (StringUtils.isBlank(stringValue)) {
                DrmLogger.log_monitor.info("App scope value is empty, global scope value enabled: " + globalMap.get(attributeId));
                if (appMap.get(attributeId) != null) {
                    // Overwrites the app entry with "", so later global pushes stop picking the
                    // old app value; nothing is added when the attribute has no app map yet.
                    appMap.get(attributeId).put(appName, "");
                }
                return globalMap.get(attributeId) == null ? "" : globalMap.get(attributeId);
            } else {
                DrmLogger.log_monitor.info("App scope value enabled: " + stringValue);
                return stringValue;
            }
        }
    }

    @Override
    public synchronized void updatePolicyData(DistributedResourceAttribute attr, String stringValue, String dataId) {
        boolean isGlobalDataId = this.isGlobalDataId(attr, dataId);
        // resourceId.name
        String attributeId = attr.getResource().getId() + "." + attr.getAttrName();
        // app name
        String appName = attr.getResource().getApp();
        // A global push overwrites the single value kept per attribute; an app push creates the
        // nested map on first use and then updates it.
        if (isGlobalDataId) {
            globalMap.put(attributeId, stringValue);
        } else {
            if (appMap.get(attributeId) == null) {
                Map<String, String> hashMap = new HashMap<String, String>();
                hashMap.put(appName, stringValue);
                appMap.put(attributeId, hashMap);
            } else {
                appMap.get(attributeId).put(appName, stringValue);
            }
        }
    }

    /**
     * Returns the stored global value only when dataId is this attribute's global id, and null
     * otherwise.
     */
    @Override
    public synchronized String getGlobalValue(DistributedResourceAttribute attr, String dataId) {
        boolean isGlobalDataId = this.isGlobalDataId(attr, dataId);
        // resourceId.name
        String attributeId = attr.getResource().getId() + "." + attr.getAttrName();
        return isGlobalDataId ? globalMap.get(attributeId) : null;
    }

    @Override
    public synchronized String getAppValue(DistributedResourceAttribute attr, String dataId) {
        boolean isGlobalDataId = this.isGlobalDataId(attr, dataId);
        // resourceId.name
        String attributeId = attr.getResource().getId() + "." + attr.getAttrName();
        // app name
        String appName = attr.getResource().getApp();
        // Only answers for the global data id; an app data id yields null, as does an attribute
        // that has no app entry.
        if (!isGlobalDataId) {
            return null;
        }
        if (appMap.get(attributeId) != null) {
            return appMap.get(attributeId).get(appName);
        } else {
            return null;
        }
    }

    @Override
    public boolean isGlobalDataId(DistributedResourceAttribute attr, String dataId) {
        boolean isGlobalDataId = false;
        // An attribute without a non-blank global scope has no global id, so any dataId, null
        // included, counts as app scope.
        if (StringUtils.isNotBlank(attr.getGlobalScope())) {
            String globalDataId = ConfregDataBuilder.buildGlobalDataId(attr);
            isGlobalDataId = null != dataId && dataId.equals(globalDataId);
        }
        return isGlobalDataId;
    }

    @Override
    public synchronized void unregister(DistributedResourceAttribute attr, String dataId) {
        // resourceId.name
        String attributeId = attr.getResource().getId() + "." + attr.getAttrName();
        // app name
        String appName = attr.getResource().getApp();
        // Only non-blank entries are removed; an entry already blanked to "" stays in the map.
        if (appMap.get(attributeId) != null && StringUtils.isNotBlank(appMap.get(attributeId).get(appName))) {
            appMap.get(attributeId).remove(appName);
            DrmLogger.log_monitor.info("Unregister, App scope value clear, appName = " + appName + " dataId = " + dataId);
        }
    }
}
