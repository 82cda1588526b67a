package com.alipay.sofa.runtime.api.aware;

import com.alipay.sofa.runtime.api.component.AppConfiguration;

/**
 * bean injection for App configuration
 *
 * To be implemented for beans that want to be aware of their owning app configuration.
 *
 * Basic usage requirements are implement AppConfigurationAware interface，remember to set
 * setAppConfiguration method in bean definition file，like：
 *
 * <bean id="service" class="com.alipay.sofaboot.guides.service.DemoSofaBootService">
 * 		<property name="appConfiguration" ref="com.alipay.sofa.runtime.api.component.AppConfiguration"/>
 * </bean>
 */
public interface AppConfigurationAware {

    /**
     * Set AppConfiguration object into bean.
     *
     * @param appConfiguration config component
     */
    void setAppConfiguration(AppConfiguration appConfiguration);
}
