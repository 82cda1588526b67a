/*
 * Holds startup settings in the map given to the constructor and adds the JVM default charset
 * under the encoding key. It then copies each system property whose trimmed name starts with the
 * merge prefix, minus that prefix, so such properties override both passed-in values and the
 * encoding.
 */
package com.alipay.sofa.runtime.spi.component;

import com.google.common.collect.ImmutableMap;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SofaFrameworkConfigurationImpl implements SofaFrameworkConfiguration {

    private static final String  MERGED_PREFIX = "cloudengine_";
    private Map<String, String> configs   = new LinkedHashMap<>();

    /**
     * 构造函数
     * 
     */
    public SofaFrameworkConfigurationImpl(Map<String, String> configs) {
        // The caller's map is kept and written to directly, replacing the field's initial map.
        this.configs = configs;

        // SOFA 编码配置为系统内置参数，设置为系统默认编码
        setSofaEncoding();
        // 加载以 cloudengine_ 为前缀的系统属性，去掉前缀后覆盖已有配置
        loadFromSystem();
    }

    private void setSofaEncoding() {
        configs.put(SOFA_ENCODING, Charset.defaultCharset().name());
    }

    private void loadFromSystem() {
        Map<Object, Object> props = ImmutableMap.copyOf(System.getProperties());

        for (Object k : props.keySet()) {
            String key = k.toString().trim();
            if (key.length() == 0 || !key.startsWith(MERGED_PREFIX)) {
                continue;
            }

            String v = props.get(k).toString().trim();
            // Example: cloudengine_frameworkName=demo is stored as frameworkName=demo.
            String configkey=key.substring(MERGED_PREFIX.length());
            configs.put(configkey, v);
        }
    }


    public String getConfig(String key) {
        return configs.get(key);
    }

    /**
     * @see SofaFrameworkConfiguration#getAllConfigs()
     */
    public Map<String, String> getAllConfigs() {
        // Returns a copy, so callers cannot change the stored settings; insertion order is not
        // kept.
        Map<String, String> duplicate = new HashMap<>();
        duplicate.putAll(configs);
        return duplicate;
    }
}
