package com.alipay.sofa.rpc.core.util;

import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.alipay.sofa.runtime.spi.SofaFramework;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.google.common.base.Strings;

/**
 * The RPC settings: a system property wins, then the application's configuration
 * (config/application.properties), then the default.
 */
public class ConfigUtil {

    /** when true, services are not published to the config registry */
    public static final String RPC_REGISTER_CONFREG_IGNORE = "rpc_register_confreg_ignore";

    /** port of the TR provider server */
    public static final String TR_SERVER_PORT              = "rpc_tr_port";

    /** longest time in ms a reference waits for its first addresses */
    public static final String MAX_ADDRESS_WAIT_TIME       = "rpc_max_address_wait_time";

    /** idle time in ms after which a client connection sends a heartbeat */
    public static final String HEARTBEAT_INTERVAL          = "rpc_heartbeat_interval";

    /**
     * A setting for the whole process: the system property, else the first application's
     * configuration that has the key.
     */
    public static String getPropertyConfig(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        SofaFramework framework = SofaFrameworkHolder.sofaFramework;
        if (framework != null) {
            for (String appName : framework.getSofaFrameworkAppNames()) {
                value = getAppConfig(framework, appName, key);
                if (value != null) {
                    return value;
                }
            }
        }
        return defaultValue;
    }

    /**
     * A setting of one application: the system property, else that application's configuration;
     * with no application name, as {@link #getPropertyConfig}.
     */
    public static String getAppPropertyConfig(String appName, String key, String defaultValue) {
        SofaFramework framework = SofaFrameworkHolder.sofaFramework;
        if (Strings.isNullOrEmpty(appName) || framework == null || System.getProperty(key) != null) {
            return getPropertyConfig(key, defaultValue);
        }
        String value = getAppConfig(framework, appName, key);
        return value == null ? defaultValue : value;
    }

    private static String getAppConfig(SofaFramework framework, String appName, String key) {
        SofaRuntimeContext context = framework.getSofaRuntimeContext(appName);
        AppConfiguration configuration = context == null ? null : context.getAppConfiguration();
        return configuration == null ? null : configuration.getPropertyValue(key);
    }

    public static boolean isRpcRegisterConfregIgnore() {
        return Boolean.parseBoolean(getPropertyConfig(RPC_REGISTER_CONFREG_IGNORE, "false"));
    }

    public static int getTRServerPort(String appName) {
        return Integer.parseInt(getAppPropertyConfig(appName, TR_SERVER_PORT, "12200"));
    }

    public static int getMaxAddressWaitTime() {
        return Integer.parseInt(getPropertyConfig(MAX_ADDRESS_WAIT_TIME, "3000"));
    }

    public static int getHeartBeatInterval() {
        return Integer.parseInt(getPropertyConfig(HEARTBEAT_INTERVAL, "30000"));
    }
}
