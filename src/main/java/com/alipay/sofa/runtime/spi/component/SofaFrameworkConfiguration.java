/*
 * Defines read access to startup settings held as string key-value pairs; the constants are the
 * key names callers pass to getConfig.
 */
package com.alipay.sofa.runtime.spi.component;

import java.util.Map;

/**
 * 启动信息，用于方便统一的信息传递，目前用来存放启动参数信息
 */
public interface SofaFrameworkConfiguration {

    public static final String SOFA_LOGGING_ROOT          = "loggingRoot";
    public static final String SOFA_FRAMEWORK_NAME        = "frameworkName";
    /**
     * SofaFrameworkConfigurationImpl fills this key with the JVM default charset name.
     */
    public static final String SOFA_ENCODING              = "sofaEncoding";
    public static final String SOFA_COMPONENT_ARG_CLASS   = "componentArgClass";
    public static final String SOFA_COMPONENT_ARG_IMPL_CLASS = "componentArgImplClass";

    /**
     * 获取对应 key 的配置项目
     * 
     * @param key
     * @return
     */
    public String getConfig(String key);

    /**
     * 获取所有配置项
     * 
     * @return
     */
    public Map<String, String> getAllConfigs();
}
