package com.alipay.sofa.rpc.log;

import com.alipay.sofa.rpc.core.util.ConfigUtil;

/**
 * The multi-region deployment mode (settings rpc_multi_deploy2, and rpc_multi_deploy2_master
 * for the machine that is the master system of its region).
 */
public class MultiDeploy2Util {

    public static boolean isMultiDeploy2() {
        return Boolean.parseBoolean(ConfigUtil.getPropertyConfig("rpc_multi_deploy2", "false"));
    }

    public static boolean isMasterSystem() {
        return Boolean.parseBoolean(ConfigUtil.getPropertyConfig("rpc_multi_deploy2_master", "true"));
    }
}
