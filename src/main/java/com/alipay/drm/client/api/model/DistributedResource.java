/*
 * Mutable description of one registered resource, filled mostly through setters after
 * construction; only pattern is fixed by the constructor. Attributes are stored by their own name
 * in a LinkedHashMap, so iteration follows the order they were added. addAttribute and
 * getAttribute both work on whatever map setAttributes last installed. toString prints the
 * identifying fields and only the attribute names.
 */
package com.alipay.drm.client.api.model;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.ObjectName;

/**
 * A registered bean: its id, application, region and domain ("region.app"), its attributes by
 * name, and the callbacks its class marks with @BeforeUpdate and @AfterUpdate.
 */
public class DistributedResource {

    private String                                    id;

    private String                                    app;

    private String                                    region;

    private String                                    domain;

    private String                                    version;

    /** How the resource was built, e.g. "DRM_V1_TO_V3" for a resource of the old API. */
    private final String                              pattern;

    private String                                    desc;

    /**
     * JMX name of the resource; null until setObjectName is called.
     */
    private ObjectName                                objectName;

    /**
     * Returned and replaced as the live map, so callers share it rather than a copy.
     */
    private Map<String, String>                       extensionProperties = new HashMap<String, String>();

    /**
     * Insertion-ordered, so getAttributes iterates attributes in the order addAttribute received
     * them.
     */
    private Map<String, DistributedResourceAttribute> attributes          = new LinkedHashMap<String, DistributedResourceAttribute>();

    private Object                                    implementation;

    private Method                                    beforeUpdateMethod;

    private Method                                    afterUpdateMethod;

    /**
     * Sets only id, domain, version and pattern; app, region, desc, objectName, implementation and
     * both update methods stay null until set.
     */
    public DistributedResource(String id, String domain, String version, String pattern) {
        this.id = id;
        this.domain = domain;
        this.version = version;
        this.pattern = pattern;
    }

    public void addAttribute(DistributedResourceAttribute attribute) {
        // Keyed by getAttrName, so a second attribute with the same name replaces the first and
        // keeps the first one's position in the order.
        attributes.put(attribute.getAttrName(), attribute);
    }

    public DistributedResourceAttribute getAttribute(String attrName) {
        // Returns null when no attribute has that name.
        return attributes.get(attrName);
    }

    public Map<String, DistributedResourceAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, DistributedResourceAttribute> attributes) {
        // Replaces the map outright, so later adds follow the new map's ordering, and the map must
        // not be null for addAttribute and getAttribute to work.
        this.attributes = attributes;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public ObjectName getObjectName() {
        return objectName;
    }

    public void setObjectName(ObjectName objectName) {
        this.objectName = objectName;
    }

    public Map<String, String> getExtensionProperties() {
        return extensionProperties;
    }

    public void setExtensionProperties(Map<String, String> extensionProperties) {
        this.extensionProperties = extensionProperties;
    }

    public Object getImplementation() {
        return implementation;
    }

    public void setImplementation(Object implementation) {
        this.implementation = implementation;
    }

    public Method getBeforeUpdateMethod() {
        return beforeUpdateMethod;
    }

    public void setBeforeUpdateMethod(Method beforeUpdateMethod) {
        this.beforeUpdateMethod = beforeUpdateMethod;
    }

    public Method getAfterUpdateMethod() {
        return afterUpdateMethod;
    }

    public void setAfterUpdateMethod(Method afterUpdateMethod) {
        this.afterUpdateMethod = afterUpdateMethod;
    }

    @Override
    public String toString() {
        // Lists attribute names only, not their values; desc, objectName, the extension properties
        // and the update methods are left out as well.
        return "DistributedResource{id=" + id + ", app=" + app + ", region=" + region
               + ", domain=" + domain + ", version=" + version + ", pattern=" + pattern
               + ", attributes=" + attributes.keySet() + "}";
    }
}
