/*
 * Holds two IP sets, entry root nodes and middle-layer nodes, that each start empty and are
 * printed together by toString.
 */
package com.alipay.sofa.rpc.addressing.sofarouter.model;

import java.util.HashSet;
import java.util.Set;

/**
 * 根据传入的入口根节点ip以及中间层节点的ip划分好的groupList
 */
public class SofaRouterGroupModel {

    private Set<String> rootGroupIpSet = new HashSet<String>(); // 入口根节点ip

    private Set<String> nodeGroupIpSet = new HashSet<String>(); // 中间层节点ip

    public Set<String> getRootGroupIpSet() {
        return rootGroupIpSet;
    }

    /**
     * Setters keep the given set itself and getters return the live set, so changes made through
     * either are seen by the model.
     */
    public void setRootGroupIpSet(Set<String> rootGroupIpSet) {
        this.rootGroupIpSet = rootGroupIpSet;
    }

    public Set<String> getNodeGroupIpSet() {
        return nodeGroupIpSet;
    }

    public void setNodeGroupIpSet(Set<String> nodeGroupIpSet) {
        this.nodeGroupIpSet = nodeGroupIpSet;
    }

    @Override
    public String toString() {
        return "{" + "入口根节点ipList=" + rootGroupIpSet + ",中间节点的ipList=" + nodeGroupIpSet + "}";
    }

}
