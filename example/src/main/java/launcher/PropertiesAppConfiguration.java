/*
 * Serves an application's configuration straight from the map it is given: each getter looks up
 * one key and yields null when it is absent. getConfig returns that same map, so a change made
 * through it shows in later lookups.
 */
package launcher;

import com.alipay.sofa.runtime.api.component.AppConfiguration;

import java.util.Map;

/**
 * The container's part: an application's configuration, read from its config file.
 */
public class PropertiesAppConfiguration implements AppConfiguration {

    private final Map<String, String> config;

    public PropertiesAppConfiguration(Map<String, String> config) {
        this.config = config;
    }

    @Override
    public String getSysHostName() {
        return config.get(SYS_HOST_NAME);
    }

    @Override
    public String getSysIp() {
        return config.get(SYS_IP);
    }

    @Override
    public String getSysAppName() {
        return config.get(SYS_APP_NAME);
    }

    @Override
    public String getSysRunMode() {
        return config.get(SYS_RUN_MODE);
    }

    @Override
    public String getPropertyValue(String name) {
        return config.get(name);
    }

    @Override
    public String getPropertyValue(String name, String defaultValue) {
        String value = config.get(name);
        // The default applies only when the key is absent or maps to null; an empty string is
        // returned as it is.
        return value == null ? defaultValue : value;
    }

    @Override
    public Map<String, String> getConfig() {
        return config;
    }
}
