package com.alipay.sofa.rpc.core.util;

import com.alipay.sofa.runtime.api.component.AppConfiguration;

/**
 * The routing modes of an application, from its settings.
 */
public class RouteUtil {

    /** run_mode value: calls prefer the provider on this host */
    public static final String LOCAL_RUN_MODE      = "LOCAL";

    /** run_mode value: calls go to a reference's test URL */
    public static final String TEST_RUN_MODE       = "TEST";

    /**
     * when true, providers are written to the local registry file instead of the config
     * registry, and calls take their addresses from it
     */
    public static final String LOCAL_REGISTRY_MODE = "rpc_local_registry";

    public static boolean isLocalRegistryMode(String appName) {
        return Boolean.parseBoolean(ConfigUtil.getAppPropertyConfig(appName, LOCAL_REGISTRY_MODE, "false"));
    }

    public static boolean isLocalRunMode(String appName) {
        return LOCAL_RUN_MODE.equalsIgnoreCase(ConfigUtil.getAppPropertyConfig(appName,
            AppConfiguration.SYS_RUN_MODE, null));
    }

    public static boolean isTestRunMode(String appName) {
        return TEST_RUN_MODE.equalsIgnoreCase(ConfigUtil.getAppPropertyConfig(appName,
            AppConfiguration.SYS_RUN_MODE, null));
    }
}
