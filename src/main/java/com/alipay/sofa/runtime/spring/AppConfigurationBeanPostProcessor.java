/*
 * Injects the shared application configuration into each Spring bean before its init callbacks
 * run. A bean that implements AppConfigurationAware receives the whole configuration object. Then
 * every non-static field marked with AppConfig, including inherited ones, is written by
 * reflection: an empty annotation value injects the configuration object, and a non-empty value
 * injects that property's string. The bean is always returned unchanged, never wrapped.
 */
package com.alipay.sofa.runtime.spring;

import com.alipay.sofa.runtime.api.annotation.AppConfig;
import com.alipay.sofa.runtime.api.aware.AppConfigurationAware;
import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.google.common.base.Strings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ReflectionUtils;

/**
 * AppConfiguration bean post processor which will process related interface and field
 *
 *
 */
public class AppConfigurationBeanPostProcessor implements BeanPostProcessor {

    /**
     * One configuration instance, given at construction and handed to every bean this processor
     * sees.
     */
    private AppConfiguration applicationConfiguration;

    public AppConfigurationBeanPostProcessor(AppConfiguration applicationConfiguration) {
        this.applicationConfiguration = applicationConfiguration;
    }

    /**
     * The aware callback runs before field injection, so a setter-injected value can be
     * overwritten by an annotated field of the same bean.
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName)
                                                                               throws BeansException {

        // set appConfiguration to bean if implement AppConfigurationAware
        if (bean instanceof AppConfigurationAware) {
            ((AppConfigurationAware) bean).setAppConfiguration(applicationConfiguration);
        }

        // set appConfiguration or property to bean if field annotated by AppConfig
        ReflectionUtils.doWithFields(bean.getClass(), new ReflectionUtils.FieldCallback() {

            @Override
            public void doWith(Field field) throws IllegalArgumentException, IllegalAccessException {
                // Never null here, because the filter below only passes fields that carry the
                // annotation.
                AppConfig sofaConfiguration = field.getAnnotation(AppConfig.class);
                // Needed so that private fields can be written.
                ReflectionUtils.makeAccessible(field);
                // A null or empty value selects the whole-configuration mode; any other value is a
                // property key.
                if (Strings.isNullOrEmpty(sofaConfiguration.value())) {
                    if (!field.getType().equals(AppConfiguration.class)) {
                        throw new RuntimeException(
                            "Field annotated by AppConfig without value must be of type AppConfiguration");
                    }
                    ReflectionUtils.setField(field, bean, applicationConfiguration);
                } else {
                    // A mismatched field type fails bean creation with a RuntimeException rather
                    // than being skipped.
                    if (!field.getType().equals(String.class)) {
                        throw new RuntimeException(
                            "Field annotated by AppConfig with value must be of type String");
                    }
                    // For example, a field annotated with value "timeout" receives the value of
                    // property "timeout", which may be null if the property is not set.
                    ReflectionUtils.setField(field, bean,
                        applicationConfiguration.getPropertyValue(sofaConfiguration.value()));
                }
            }
        }, new ReflectionUtils.FieldFilter() {
            @Override
            public boolean matches(Field field) {
                // Static fields are excluded even when annotated, so class-level state is never
                // touched.
                return !Modifier.isStatic(field.getModifiers())
                       && field.isAnnotationPresent(AppConfig.class);
            }
        });

        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName)
                                                                              throws BeansException {
        return bean;
    }
}
