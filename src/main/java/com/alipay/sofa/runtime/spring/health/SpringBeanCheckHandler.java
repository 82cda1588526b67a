/*
 * Health check stage that walks every Spring application context registered as a component of the
 * checked application and inspects each bean defined in it. Abstract definitions are skipped. A
 * bean that cannot be built marks the check failed, with the creation error as the message. For
 * other beans it gathers declared fields up the class chain and reports, by name, the instance
 * fields that hold null, leaving out primitive and Serializable types. Each inspected bean adds
 * one message, and every failure sets passed to false; nothing here sets it back to true.
 */
package com.alipay.sofa.runtime.spring.health;

import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.component.ComponentInfo;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeManager;
import com.alipay.sofa.runtime.spi.health.CheckHandler;
import com.alipay.sofa.runtime.spi.health.HealthCheckContext;
import com.alipay.sofa.runtime.spring.SpringComponent;
import com.alipay.sofa.runtime.spring.SpringContextImplementationImpl;
import com.google.common.base.Strings;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.BeanIsAbstractException;
import org.springframework.context.ApplicationContext;

/**
 * Spring bean health check handler
 */
public class SpringBeanCheckHandler implements CheckHandler {

    @Override
    public String getStage() {
        return "spring-bean";
    }

    @Override
    public boolean getDefaultIgnore() {
        // Marks this stage as ignored by default; isIgnored separately reports whether the
        // skip-all property is set.
        return true;
    }

    /**
     * 校验每个BeanDefinition，获取Bean并反射校验成员变量是否为NULL
     */
    @Override
    public void check(HealthCheckContext context) {
        SofaRuntimeManager runtimeManager = SofaFrameworkHolder.sofaFramework
            .getSofaRuntimeManager(context.getAppName());
        Collection<ComponentInfo> componentInfos = runtimeManager.getComponentManager()
            .getComponentInfosByType(SpringComponent.SPRING_COMPONENT_TYPE);
        for (ComponentInfo componentInfo : componentInfos) {
            // The cast expects every Spring component to carry a SpringContextImplementationImpl;
            // any other implementation type throws ClassCastException here.
            SpringContextImplementationImpl implementation = (SpringContextImplementationImpl) componentInfo
                .getImplementation();
            ApplicationContext applicationContext = (ApplicationContext) implementation.getTarget();
            String[] beanDefinitionNames = applicationContext.getBeanDefinitionNames();
            for (String beanName : beanDefinitionNames) {
                Object bean;
                try {
                    // getBean may create the bean at this point, so the check can start beans not
                    // yet built, such as lazy ones.
                    bean = applicationContext.getBean(beanName);
                } catch (BeanIsAbstractException e) {
                    continue;
                } catch (BeanCreationException e) {
                    // A creation failure fails the whole check, but the loop goes on, so every
                    // broken bean gets its own message.
                    context.setPassed(false);
                    context.appendMsg(getStage(), beanName, false, e.getMessage());
                    continue;
                }
                // A null bean has nothing to inspect and adds no message.
                if (bean == null || bean.getClass() == null || bean.getClass().getName() == null) {
                    continue;
                }
                List<Field> fields = new ArrayList<Field>();
                buildAllFields(bean.getClass(), fields);
                String nullFieldNames = checkFields(bean, fields);
                // An empty string means no field was reported; the message then only records the
                // class name.
                if (Strings.isNullOrEmpty(nullFieldNames)) {
                    context.appendMsg(getStage(), bean.getClass().getName());
                } else {
                    context.setPassed(false);
                    // Example: fields service (null) and name (String, so Serializable and
                    // skipped) give "service&", which is reported as "Field: service& is NULL".
                    context.appendMsg(getStage(), bean.getClass().getName(), false, "Field: "
                                                                                    + nullFieldNames
                                                                                    + " is NULL");
                }
            }
        }
    }

    @Override
    public boolean isIgnored(AppConfiguration appConfiguration) {
        // Only the text true, in any letter case, skips the check; a missing property or any other
        // value does not.
        return "true".equalsIgnoreCase(appConfiguration
            .getPropertyValue("sofa_runtime_skip_all_health_check"));
    }

    /**
     * 递归查询clz及其父类的成员变量，直到Object为止（不包括Object）
     */
    private void buildAllFields(Class<?> clz, List<Field> fields) {
        Field[] declaredFields = clz.getDeclaredFields();
        fields.addAll(Arrays.asList(declaredFields));
        // Recursion stops at Object or at a class with no superclass, so Object's fields are never
        // added; subclass fields come before superclass fields.
        if (clz.getSuperclass() != null && !clz.getSuperclass().equals(Object.class)) {
            buildAllFields(clz.getSuperclass(), fields);
        }
    }

    /**
     * 校验每个成员变量是否为NULL，但排除静态变量、基本类型和可序列化类型的变量
     * @return 为NULL或无法读取的成员变量名，以&分隔
     */
    private String checkFields(Object bean, List<Field> fields) {
        StringBuilder sb = new StringBuilder();
        for (Field field : fields) {
            String fieldName = field.getName();
            Class<?> type = field.getType();
            // Serializable covers types such as String, boxed numbers and many collections, so
            // fields of those types are never reported, even when null.
            if (Modifier.isStatic(field.getModifiers()) || type.isPrimitive()
                || Serializable.class.isAssignableFrom(type)) {
                //对于静态变量、基本类型、可序列化的类型，此处跳过检测
                continue;
            }
            if (!field.isAccessible()) {
                // Private fields must be made accessible before get; accessibility is left
                // switched on afterwards.
                field.setAccessible(true);
            }
            Object fieldObject = null;
            try {
                fieldObject = field.get(bean);
            } catch (Exception e) {
                // A field that cannot be read is reported like a null one, once.
                sb.append(fieldName).append('&');
                continue;
            }
            if (fieldObject == null) {
                sb.append(fieldName).append('&');
            }
        }
        // Each reported name is followed by '&', so a non-empty result always ends with a trailing
        // separator.
        return sb.toString();
    }

}
