package com.alipay.sofa.runtime.api.processor;

import java.util.Map;

/**
 *
 * Postprocessor used to modify the application configuration map used for the
 * {@link com.alipay.sofa.runtime.api.component.AppConfiguration} object.
 *
 */
public interface AppConfigurationPostProcessor {
    /**
     *
     * Postprocess the application configuration map.
     *
     * @param appConfigurationMap raw data for application configuration map
     * @return the customized app configuration map
     */
    Map<String, String> postProcessAppConfiguration(Map<String, String> appConfigurationMap);
}
