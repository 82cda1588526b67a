/*
 * Declares the sofa-router group store: replacing and clearing user and default groups, reading
 * the merged groups and ip sets, and finding which groups hold an ip.
 */
package com.alipay.sofa.rpc.addressing.sofarouter.component;

import com.alipay.sofa.rpc.addressing.sofarouter.model.SofaRouterGroupModel;

import java.util.Map;
import java.util.Set;

/**
 * @Description: sofarouter group info for sofa-router
 */
public interface SOFARouterGroupService {

    /**
     * get all sofa-router Groups 
     */
    public Map<String, SofaRouterGroupModel> getSofaRouterGroupMap();

    public void updateUserGroupMap(Map<String, SofaRouterGroupModel> userGroupMapInfo);

    public void updateDefaultGroupMap(Map<String, SofaRouterGroupModel> defaultGroupMapInfo);
    
    Set<String> getAllGroupIps();

    Set<String> getDefaultGroupAddrInfos();

    SofaRouterGroupModel getUserGroupModel(String currentAppGroupName);

    /**
     * With isCheckNodeIps false only root ips name a group; with true, node ips and the stable
     * default set count too.
     */
    String judgeInGroupConf(String rootPureIp, boolean isCheckNodeIps);

    void removeCurrDataIdGroupInfos();

    void removeDefaultGroupInfos();
}
