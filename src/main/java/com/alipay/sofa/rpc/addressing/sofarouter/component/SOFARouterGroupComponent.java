/*
 * Holds the sofa-router group configuration in two independent parts: user groups, plus an index
 * from root ip to group name built from them, and default groups, from whose stable entry a flat
 * ip set is taken. The update methods build new maps and sets before locking, then replace the
 * field references under one lock per part. The remove methods clear the current objects in place.
 * Readers take no lock and read the volatile fields directly, either merging both parts or
 * answering which groups hold a given ip.
 */
package com.alipay.sofa.rpc.addressing.sofarouter.component;

import com.alipay.sofa.rpc.addressing.sofarouter.model.SofaRouterGroupModel;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * @Description:get sofa-router groups
 */
@Singleton
public class SOFARouterGroupComponent implements SOFARouterGroupService {

    private final static Log      loggerRoute            = LogFactory.getLog("SOFA-ROUTER");

    /** name of the default stable group */
    private static final String   STABLE_GROUP_NAME      = "SofaRouterStableGroupName";

    /** groupName ==> group model */
    private volatile Map<String, SofaRouterGroupModel> userGroupMap           = new ConcurrentHashMap<>();
    /**
     * Guards the paired replace or clear of userGroupMap and rootIpToGroupMap, so both are changed
     * in one locked step.
     */
    private final Lock                                 userGroupLock          = new ReentrantLock();

    /**
     * Default groups keyed by name; only the entry under STABLE_GROUP_NAME feeds
     * defaultStableIpSet, the others are only returned through getSofaRouterGroupMap.
     */
    private volatile Map<String, SofaRouterGroupModel> defaultGroupMap        = new ConcurrentHashMap<>();
    /** merge all Default ips */
    private volatile Set<String>                       defaultStableIpSet     = Sets.newConcurrentHashSet();
    /**
     * Guards the paired replace or clear of defaultGroupMap and defaultStableIpSet.
     */
    private final Lock                                 defaultGroupLock       = new ReentrantLock();

    @Override
    public Map<String, SofaRouterGroupModel> getSofaRouterGroupMap() {
        // A HashMap, as a user group may come without a model.
        Map<String, SofaRouterGroupModel> allGroupMap = new HashMap<>();
        // Default groups are copied last, so for a name present in both parts the default model
        // replaces the user one.
        allGroupMap.putAll(userGroupMap);
        allGroupMap.putAll(defaultGroupMap);
        return allGroupMap;
    }

    @Override
    public void removeCurrDataIdGroupInfos() {
        // Returns early, without taking the lock, when no user groups are held.
        if (userGroupMap == null || userGroupMap.size() == 0) {
            return;
        }
        userGroupLock.lock();
        try {
            // Cleared in place rather than replaced, so any reference already obtained to these
            // maps also sees them empty.
            userGroupMap.clear();
            rootIpToGroupMap.clear();
        } finally {
            userGroupLock.unlock();
        }
    }

    @Override
    public void removeDefaultGroupInfos() {
        if (defaultGroupMap == null || defaultGroupMap.size() == 0) {
            return;
        }

        defaultGroupLock.lock();
        try {
            defaultGroupMap.clear();
            defaultStableIpSet.clear();
        } finally {
            defaultGroupLock.unlock();
        }
    }

    @Override
    public void updateUserGroupMap(Map<String, SofaRouterGroupModel> userGroupMapInfo) {
        // A null input is stored as an empty map, which drops all user groups and leaves the root
        // ip index empty.
        if (userGroupMapInfo == null) {
            userGroupMapInfo = new ConcurrentHashMap<>();
        }

        /** generate root pure ip to group */
        Map<String, String> rootIpToGroupMap = generateRootIpToGroupMap(userGroupMapInfo);

        // The index is built before locking, so the lock is held only for the two reference
        // assignments.
        userGroupLock.lock();
        try {
            userGroupMap = userGroupMapInfo;
            this.rootIpToGroupMap = rootIpToGroupMap;
        } finally {
            userGroupLock.unlock();
        }
        loggerRoute
            .il(null, "The latest user groupInfo updated as follows,user groupInfos=" + userGroupMap
                      + " and rootIpToGroup = " + this.rootIpToGroupMap);
    }

    @Override
    public void updateDefaultGroupMap(Map<String, SofaRouterGroupModel> defaultGroupMapInfo) {
        if (defaultGroupMapInfo == null) {
            defaultGroupMapInfo = new ConcurrentHashMap<>();
        }

        // Only the stable entry contributes ips, merging its node and root sets; for example node
        // {a} and root {b} give {a, b}, and with no stable entry the set stays empty.
        SofaRouterGroupModel defaultModel = defaultGroupMapInfo.get(STABLE_GROUP_NAME);
        Set<String> allStableIpSet = Sets.newConcurrentHashSet();
        if (defaultModel != null) {
            Set<String> nodeIpSet = defaultModel.getNodeGroupIpSet();
            if (nodeIpSet != null && nodeIpSet.size() != 0) {
                allStableIpSet.addAll(nodeIpSet);
            }

            Set<String> rootIpSet = defaultModel.getRootGroupIpSet();
            if (rootIpSet != null && rootIpSet.size() != 0) {
                allStableIpSet.addAll(rootIpSet);
            }
        }

        defaultGroupLock.lock();
        try {
            defaultGroupMap = defaultGroupMapInfo;
            defaultStableIpSet = allStableIpSet;
        } finally {
            defaultGroupLock.unlock();
        }
        loggerRoute.il(null,
            "The latest Default groupInfo updated as follows,default groupInfos=" + defaultGroupMap);
    }

    /**
     * Maps each root ip of each user group to that group's name, skipping the stable group name,
     * null or empty names, null models, empty ip sets and empty ips. If one ip is a root ip in two
     * groups, the group reached last in key iteration wins, since put overwrites.
     */
    private Map<String, String> generateRootIpToGroupMap(Map<String, SofaRouterGroupModel> userGroupMapInfo) {
        Map<String, String> rootIpToGroupMap = new ConcurrentHashMap<>();
        if (userGroupMapInfo == null || userGroupMapInfo.size() == 0) {
            return rootIpToGroupMap;
        }

        Set<String> groupNameSet = userGroupMapInfo.keySet();
        for (String currGroupName : groupNameSet) {
            if (Strings.isNullOrEmpty(currGroupName) || STABLE_GROUP_NAME.equals(currGroupName)) {
                continue;
            }

            SofaRouterGroupModel currModel = userGroupMapInfo.get(currGroupName);
            if (currModel == null) {
                continue;
            }
            Set<String> rootIpSet = currModel.getRootGroupIpSet();
            if (rootIpSet == null || rootIpSet.size() == 0) {
                continue;
            }

            for (String oneRootIp : rootIpSet) {
                if (Strings.isNullOrEmpty(oneRootIp)) {
                    continue;
                }
                rootIpToGroupMap.put(oneRootIp, currGroupName);
            }
        }
        return rootIpToGroupMap;
    }

    /**
     * get all sofa-router groupName's pureIps `and` default Stable Group Ips
     * 
     * @return Group1 pure ips,Group2 pure ips,Group3 pure ips
     */
    @Override
    public Set<String> getAllGroupIps() {
        // Union of root and node ips of every user group plus the stable default ips; default
        // groups other than the stable one add nothing.
        Set<String> allIpSet = new HashSet<String>();

        for (SofaRouterGroupModel groupModel : userGroupMap.values()) {
            // A group without a model has no ips, as in the root ip index.
            if (groupModel == null) {
                continue;
            }
            Set<String> rootIpSet = groupModel.getRootGroupIpSet();
            Set<String> nodeIpSet = groupModel.getNodeGroupIpSet();

            if (rootIpSet != null && !rootIpSet.isEmpty()) {
                allIpSet.addAll(rootIpSet);
            }
            if (nodeIpSet != null && !nodeIpSet.isEmpty()) {
                allIpSet.addAll(nodeIpSet);
            }
        }

        allIpSet.addAll(defaultStableIpSet);
        return allIpSet;
    }

    @Override
    public Set<String> getDefaultGroupAddrInfos() {
        // Returns the stored set itself; a later updateDefaultGroupMap installs a new set, so a
        // set obtained before it keeps the older ips.
        return defaultStableIpSet;
    }

    /** root pure ip ==> groupName */
    private volatile Map<String, String> rootIpToGroupMap = new ConcurrentHashMap<>();

    /**
     * 
     * @param groupName user group name
     * @return  the group model of the given user group
     */
    @Override
    public SofaRouterGroupModel getUserGroupModel(String groupName) {
        // Looks up user groups only, so a name held only among default groups, such as the stable
        // one, yields null.
        if (userGroupMap == null) {
            return null;
        }
        return userGroupMap.get(groupName);
    }

    /**
     * 
     * @param rootPureIp ip to look up
     * @param isCheckNodeIps whether node ips of all groups are checked too
     * @return g1,g2,g3
     */
    @Override
    public String judgeInGroupConf(String rootPureIp, boolean isCheckNodeIps) {
        // A null or empty ip belongs to no group and gives an empty string.
        if (Strings.isNullOrEmpty(rootPureIp)) {
            return "";
        }

        if (!isCheckNodeIps) {
            // Without node checking only the root ip index is consulted, giving at most one name:
            // an empty string when the index is empty, null when it has entries but not this ip.
            if(rootIpToGroupMap == null || rootIpToGroupMap.size() == 0){
                return "";
            }
            return rootIpToGroupMap.get(rootPureIp);
        }

        // Only user groups are scanned; stable default membership is tested afterwards against
        // defaultStableIpSet.
        Map<String, SofaRouterGroupModel> allGroupMap = new HashMap<>();
        allGroupMap.putAll(userGroupMap);

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, SofaRouterGroupModel> entry : allGroupMap.entrySet()) {
            String groupName = entry.getKey();
            SofaRouterGroupModel groupModel = entry.getValue();
            if (groupModel == null) {
                continue;
            }

            // Root and node ips are merged into one set, so an ip listed as both root and node in
            // a group still matches that group once.
            Set<String> allIpSet = new HashSet<>();
            Set<String> rootIpSet = groupModel.getRootGroupIpSet();
            if (rootIpSet != null) {
                allIpSet.addAll(rootIpSet);
            }

            Set<String> nodeIpSet = groupModel.getNodeGroupIpSet();
            if (nodeIpSet != null) {
                allIpSet.addAll(nodeIpSet);
            }

            for (String oneIp : allIpSet) {
                if (Strings.isNullOrEmpty(oneIp)) {
                    continue;
                }
                if (oneIp.equals(rootPureIp)) {
                    // A group is appended once, always followed by a comma. For example, two
                    // groups give "g1,g2,".
                    sb.append(groupName).append(",");
                }
            }
        }

        // The stable name comes last with no trailing comma, so an ip in g1 and in the stable set
        // gives "g1,SofaRouterStableGroupName".
        if (defaultStableIpSet != null && defaultStableIpSet.contains(rootPureIp)) {
            sb.append(STABLE_GROUP_NAME);
        }
        return sb.toString();
    }

}
