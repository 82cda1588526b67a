/*
 * The search for the annotated class starts at the bean's class and climbs superclasses. Fields
 * are scanned from that class upward, and java.beans introspection of the bean's runtime class
 * supplies the accessors. The update hooks are chosen from the bean's public methods, inherited
 * ones included.
 */
package com.alipay.drm.client.builder;

import com.alipay.drm.client.api.annotation.AfterUpdate;
import com.alipay.drm.client.api.annotation.BeforeUpdate;
import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.drm.client.api.model.DependencyLevel;
import com.alipay.drm.client.api.model.DistributedResource;
import com.alipay.drm.client.api.model.DistributedResourceAttribute;
import com.alipay.drm.client.util.ConfigUtil;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Builds a resource from a bean whose class (or a superclass, for a proxy) carries @DResource:
 * one attribute for each field with @DAttribute, read and written through the bean's getter and
 * setter of that field; the public methods marked @BeforeUpdate and @AfterUpdate are called
 * around every update. An attribute without a dependency gets the default one (ConfigUtil).
 */
public class DistributedResourceBuilder {

    /**
     * Passed as the version of every resource built here.
     */
    public static final String VERSION = "3.0";

    public DistributedResource build(Object bean) {
        Class<?> resourceClass = bean.getClass();
        // Stops at the nearest annotated class. A subclass of it, such as a proxy, still finds the
        // annotation.
        while (resourceClass != null && !resourceClass.isAnnotationPresent(DResource.class)) {
            resourceClass = resourceClass.getSuperclass();
        }
        // Reached only when no class up to Object carries @DResource.
        if (resourceClass == null) {
            throw new IllegalArgumentException(bean.getClass().getName()
                                               + " has no @DResource annotation");
        }
        DResource annotation = resourceClass.getAnnotation(DResource.class);
        String app = annotation.appName();
        // Example: region "GZ" with appName "demo" gives "GZ.demo", and an empty appName gives
        // "GZ".
        String domain = app.isEmpty() ? annotation.region() : annotation.region() + "." + app;
        DistributedResource resource = new DistributedResource(annotation.id(), domain, VERSION,
            "DRM_V3");
        resource.setRegion(annotation.region());
        resource.setApp(app);
        resource.setDesc(annotation.description());
        resource.setImplementation(bean);

        PropertyDescriptor[] properties;
        try {
            // Introspecting the runtime class finds the accessors the bean really has, overrides
            // included.
            properties = Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException("Can not read the properties of "
                                               + bean.getClass().getName(), e);
        }
        // The scan begins at resourceClass, so fields declared only in subclasses below it are not
        // scanned.
        for (Class<?> type = resourceClass; type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                DAttribute dAttribute = field.getAnnotation(DAttribute.class);
                if (dAttribute != null) {
                    resource.addAttribute(buildAttribute(resource, field, dAttribute, properties));
                }
            }
        }

        // If several public methods carry the same annotation, the last one seen wins, and
        // getMethods gives no fixed order.
        for (Method method : bean.getClass().getMethods()) {
            if (method.isAnnotationPresent(BeforeUpdate.class)) {
                resource.setBeforeUpdateMethod(method);
            }
            if (method.isAnnotationPresent(AfterUpdate.class)) {
                resource.setAfterUpdateMethod(method);
            }
        }
        return resource;
    }

    private DistributedResourceAttribute buildAttribute(DistributedResource resource, Field field,
                                                        DAttribute dAttribute,
                                                        PropertyDescriptor[] properties) {
        DistributedResourceAttribute attribute = new DistributedResourceAttribute();
        attribute.setAttrName(dAttribute.name().isEmpty() ? field.getName() : dAttribute.name());
        attribute.setGlobalScope(dAttribute.globalScope());
        // NOT_ASSIGNED marks a level left unset.
        attribute.setDependency(dAttribute.dependency() == DependencyLevel.NOT_ASSIGNED ? ConfigUtil
            .getDefaultDependency() : dAttribute.dependency());
        attribute.setPolicy(dAttribute.policy());
        // Matching is by exact name. A field without a matching property keeps null reader and
        // writer methods, and so does a property without a getter or setter.
        for (PropertyDescriptor property : properties) {
            if (property.getName().equals(field.getName())) {
                attribute.setReaderMethod(property.getReadMethod());
                attribute.setWriterMethod(property.getWriteMethod());
            }
        }
        // ObjectNameBuilder and the read processor reach the resource through this link.
        attribute.setResource(resource);
        return attribute;
    }
}
