package com.alipay.sofa.rpc.addressing.sofarouter.cfs;

import com.alipay.sofa.rpc.addressing.sofarouter.component.SOFARouterGroupService;
import com.alipay.sofa.rpc.addressing.sofarouter.model.SofaRouterGroupModel;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.registry.spi.SubscribeCallback;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The type SofaRouter group instances subscribe callback.
 */
public class SofaRouterSubscribeCallback extends SubscribeCallback {

    private final static Log        loggerRoute = LogFactory.getLog("SOFA-ROUTER");

    /**
     * SOFARouterGroupService
     */
    private SOFARouterGroupService sofaRouterGroupService;

    /**
     * SofaRouterSuberEnum for differing the subscribers
     */
    private SofaRouterSuberEnum    sofaRouterSuberEnum;

    /**
     * Instantiates a new SofaRouter subscribe callback.
     *
     * @param sofaRouterGroupService the sofaRouterGroupService
     * @param sofaRouterSuberEnum the sofaRouterSuberEnum
     */
    public SofaRouterSubscribeCallback(SOFARouterGroupService sofaRouterGroupService,
                                       SofaRouterSuberEnum sofaRouterSuberEnum) {
        this.sofaRouterGroupService = sofaRouterGroupService;
        this.sofaRouterSuberEnum = sofaRouterSuberEnum;
    }

    /**
     * Handle data.
     *
     * @param dataId the data id
     * @param dataList the data list
     */
    @Override
    public void handleData(String dataId, List<String> dataList) {

        // step 0: check sofaRouterGroupService sofaRouterSuberEnum
        if (sofaRouterGroupService == null) {
            // Without a service there is nowhere to store the update, so it is logged and dropped,
            // not thrown back to the subscriber.
            loggerRoute.el(null, "SofaRouterGroupService is null in SofaRouterSubscribeCallback");
            return;
        }
        if (sofaRouterSuberEnum == null) {
            loggerRoute.el(null, "SofaRouterSuberEnum is null in SofaRouterSubscribeCallback");
            return;
        }

        // step 1: switch case
        switch (sofaRouterSuberEnum) {

            // the subscriber is default Group subscriber
            case DEFAULT_SUBER:
                // An empty push clears only the default group cache; the per-IP cache is left as
                // it is.
                if (dataList == null || dataList.size() == 0) {
                    // 订阅返回为空，清空本地的默认Group缓存数据
                    sofaRouterGroupService.removeDefaultGroupInfos();
                    return;
                }
                // If any entry fails to parse, this map is empty and it is still passed on; there
                // is no early return.
                Map<String, SofaRouterGroupModel> defaultGroupMap = handleSubscribedData(dataId, dataList);
                sofaRouterGroupService.updateDefaultGroupMap(defaultGroupMap);
                break;

            // the subscriber is user group subscriber
            case USER_SUBER:
                // An empty push clears only this host's data id cache; the default group cache is
                // kept.
                if (dataList == null || dataList.size() == 0) {
                    // 订阅返回为空，清空本机dataId对应的Group缓存数据
                    sofaRouterGroupService.removeCurrDataIdGroupInfos();
                    return;
                }
                Map<String, SofaRouterGroupModel> userGroupMap = handleSubscribedData(dataId, dataList);
                sofaRouterGroupService.updateUserGroupMap(userGroupMap);
                break;

            // wrong subscriber
            default:
                // Only ERROR_SUBER reaches here; the update is logged and ignored.
                loggerRoute.el(null, "Error subscriber! The error subscriber is " + sofaRouterSuberEnum);
                break;
        }
    }

    @Override
    public String getAppName() {
        // Always null; this callback has no app name of its own.
        return null;
    }

    /**
     * Deserializes all subscribed strings and merges them into one group model map.
     *
     * @param dataId the data id
     * @param dataList the subscribed serialized groups
     * @return the group model map, empty if any entry fails to deserialize
     */
    private Map<String, SofaRouterGroupModel> handleSubscribedData(String dataId, List<String> dataList) {
        // ConcurrentHashMap rejects null keys and values. transferMapToModelMap skips empty group
        // names and always puts a non-null model.
        Map<String, SofaRouterGroupModel> sofaRouterGroupMapInfo = new ConcurrentHashMap<>();
        // step 0: check the args
        if (Strings.isNullOrEmpty(dataId)) {
            // Without a data id nothing is parsed, and the caller receives an empty map.
            return sofaRouterGroupMapInfo;
        }
        if (dataList == null || dataList.size() == 0) {
            return sofaRouterGroupMapInfo;
        }
        // step 1: iterate through the entire string list, and deserialize
        Map<String, Map<String, List<String>>> myTotalSubscribedMap = new HashMap<>();
        int listSize = dataList.size();
        for (int i = 0; i < listSize; i++) {
            // get current
            String serializedGroups = dataList.get(i);
            // Blank entries are skipped and do not count as failures.
            if (Strings.isNullOrEmpty(serializedGroups)) {
                continue;
            }
            // One malformed entry discards the whole update: an empty map is returned instead of
            // the entries parsed so far.
            try {
                // Entries are merged with putAll. When two entries share a group name, the later
                // one in the list replaces it whole; roots and nodes are not combined.
                Map<String, Map<String, List<String>>> deserializedGroupsMap =
                    SofaRouterSerializeUtils.deserializeStringToMap(serializedGroups);
                // iterate and add all information
                myTotalSubscribedMap.putAll(deserializedGroupsMap);
            } catch (Throwable e) {
                // if errors occurs
                loggerRoute.el(null, e,
                    "Deserialized String failed in SofaRouterSerializeUtils(return) serializedGroups = "
                        + serializedGroups);
                // return
                return new ConcurrentHashMap<>();
            }
        }
        // step 2: transfer the Map to concurrent modelMap
        sofaRouterGroupMapInfo = transferMapToModelMap(myTotalSubscribedMap);
        // step 3: return
        return sofaRouterGroupMapInfo;
    }

    /**
     * Converts group name to roots/nodes ip lists into group models.
     *
     * @param totalSubscribedMap the merged subscribed map
     * @return the group model map
     */
    private Map<String, SofaRouterGroupModel> transferMapToModelMap(Map<String, Map<String, List<String>>> totalSubscribedMap) {
        Map<String, SofaRouterGroupModel> sofaRouterGroupMap = new ConcurrentHashMap<>();
        // step 0: check the args
        if (totalSubscribedMap == null || totalSubscribedMap.size() == 0) {
            return sofaRouterGroupMap;
        }
        // step 1: iterate and transfer
        Set<String> groupNameSet = totalSubscribedMap.keySet();
        for (String groupName : groupNameSet) {
            // current group name is not valid
            if (Strings.isNullOrEmpty(groupName)) {
                continue;
            }
            // get group ip list and check
            Map<String, List<String>> groupMap = totalSubscribedMap.get(groupName);
            // A group with no inner map is left out, unlike a group whose roots and nodes lists
            // are present but empty.
            if (groupMap == null || groupMap.size() == 0) {
                continue;
            }
            // step 2: add current value
            List<String> rootGroupIpList = groupMap.get(SofaRouterConstants.ROOTS_KEY);
            List<String> nodeGroupIpList = groupMap.get(SofaRouterConstants.NODES_KEY);

            // The model is put even when both lists are missing or empty, with neither set
            // assigned.
            SofaRouterGroupModel sofaRouterGroupModel = new SofaRouterGroupModel();
            if (rootGroupIpList != null && rootGroupIpList.size() != 0) {
                sofaRouterGroupModel.setRootGroupIpSet(new HashSet<>(rootGroupIpList));
            }
            if (nodeGroupIpList != null && nodeGroupIpList.size() != 0) {
                sofaRouterGroupModel.setNodeGroupIpSet(new HashSet<>(nodeGroupIpList));
            }
            // add to sofaRouterGroupMap
            sofaRouterGroupMap.put(groupName, sofaRouterGroupModel);
        }
        // step 3: return
        return sofaRouterGroupMap;
    }
}
