package com.alipay.sofa.rpc.core.fault;

import com.alipay.sofa.rpc.core.util.ConfigUtil;

/**
 * Fault-tolerance switches of an application.
 */
public class FaultToleranceConfigManager {

    /** whether regulated address weights apply to an application's calls; off by default */
    public static final String REGULATION_EFFECTIVE = "rpc_regulation_effective";

    public static boolean isRegulationEffective(String appName) {
        return Boolean.parseBoolean(ConfigUtil.getAppPropertyConfig(appName, REGULATION_EFFECTIVE, "false"));
    }
}
