/*
 * String keys shared by the router subscription code: the group name used for subscribing, the
 * data ids subscribed to, and the keys read from each deserialized group entry.
 */
package com.alipay.sofa.rpc.addressing.sofarouter.cfs;

public class SofaRouterConstants {
    public final static String SOFA_ROUTER_GLOBAL_GROUP_NAME = "SOFA_ROUTER";

    public final static String SOFA_ROUTER_GLOBAL_DATA_ID = "sofa_router_global_user_data_id";

    public final static String SOFA_ROUTER_IP_GROUP_DATA_ID = "sofa_router_ip_group_data_id";

    public final static String SOFA_ROUTER_DEFAULT_GROUP_DATA_ID = "sofa_router_default_group_data_id";

    public final static String DEFAULT_GLOBAL_GROUP_NAME = "SofaRouterStableGroupName";

    /**
     * The subscribe callback reads a group's root IP list under this key and its node IP list
     * under NODES_KEY.
     */
    public final static String ROOTS_KEY = "roots";

    public final static String NODES_KEY = "nodes";

    public final static String SOFA_ROUTER_PENETRATE_KEY = "group";

    /**
     * sofarouter group data id prefix, the data id is DATA_ID_ + ip
     */
    public final static String SOFA_ROUTER_DATA_ID_PREFIX = "DATA_ID_";

    public final static String SOFA_ROUTER_SOFA_CONFIG = "sofarouter";
}
