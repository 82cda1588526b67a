package com.alipay.sofa.runtime.api.component;

import java.util.Map;

/**
 *
 * Configuration of Apps.
 * Here is a service interface that supply property value and configuration to user.
 *
 */
public interface AppConfiguration {

    /**
     * Get the host name.
     *
     * @return host name string
     */
    String getSysHostName();

    /**
     * Get the ip.
     *
     * @return ip string
     */
    String getSysIp();

    /**
     * Get the app name.
     *
     * @return app name string
     */
    String getSysAppName();

    /**
     * Get the mode.
     *
     * @return mode string
     */
    String getSysRunMode();

    /**
     * Get the property value according to the property name.
     *
     * @param name property name
     * @return property value
     */
    String getPropertyValue(String name);

    /**
     * Get the property value according to the property name, or default value if result is null.
     *
     * @param name property name
     * @param defaultValue value returned when the property is absent
     * @return property value or default value
     */
    String getPropertyValue(String name, String defaultValue);

    /**
     * Get the whole config.
     *
     * @return config map
     */
    Map<String, String> getConfig();

    /*
     * static final properties
     */
    String SYS_HOST_NAME = "sys_host_name";

    /**
     * The key string itself is "sys_ip", prefix included.
     */
    String SYS_IP        = "sys_ip";

    /**
     * Unlike the host name and ip keys, this key has no sys_ prefix: it is "app_name".
     */
    String SYS_APP_NAME  = "app_name";

    /**
     * Also without the sys_ prefix: the key is "run_mode", not "sys_run_mode".
     */
    String SYS_RUN_MODE  = "run_mode";
}
