/*
 * Holds one distributed resource's settings by wrapping a v3
 * `com.alipay.drm.client.api.model.DistributedResource`. Id, domain, version, description, object
 * name, extension properties and implementation are read from and written to that wrapped object.
 * Group, data id, the group-access flag, update and reset methods, the resource object and
 * operations are kept only in this class. Attributes live in a local map keyed by attribute name,
 * and `addAttribute` and `setAttributes` copy each one's v3 form into the wrapped resource so both
 * sides hold the same names.
 */
package com.alipay.sofa.service.model.drm;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.springframework.util.StringUtils;

/**
 * 
 * @description 分布式资源量化工具配置中，用于存放分布式资源
 */
public class DistributedResource implements DistributedResourceConstant {

    /** v3版本的原始发布对象 */
    private com.alipay.drm.client.api.model.DistributedResource distributedResource;

    /** 分布式资源数据构造来源 */
    private String                 dataId;

    /** 分布式资源所属的group */
    private String                 group;

    /** 分布式资源是否支持按group的属性访问 */
    private boolean                groupManageable     = true;

    /** 分布式资源的属性列表 */
    private Map<String, DistributedResourceAttribute> attributes;

    /** 分布式资源的操作列表 */
    private Map<String, DistributedResourceOperation> operations;

    /** 分布式资源更新方法 */
    private Method                 updateMethod;

    /** 分布式资源重置方法 */
    private Method                 reset;

    /** 分布式资源对象 */
    private Object                 resourceObject;

    /**
     * 构造函数，domain与version为空时取默认值
     */
    public DistributedResource(String id, String domain, String group, String version)
                                                                                      throws MalformedObjectNameException {
        // A null or empty domain falls back to DEFAULT_DOMAIN and a missing version to "1.0". For
        // example, `new DistributedResource("x", "", null, null)` gets domain "Alipay.SOFA" and
        // version "1.0".
        domain = StringUtils.hasLength(domain) ? domain : DistributedResourceDomain.DEFAULT_DOMAIN;
        version = StringUtils.hasLength(version) ? version : "1.0";
        //TODO 此处pattern不应定死DRM_V1_TO_V3,而应该支持用户动态指定
        this.distributedResource = new com.alipay.drm.client.api.model.DistributedResource(id,
            domain, version, "DRM_V1_TO_V3");
        // The group may be null, in which case `isGroupManageable` reports false whatever the flag
        // says.
        this.group = group;
        // Concurrent maps are used here, but `setAttributes` and `setOperations` can later swap in
        // any map the caller passes.
        this.attributes = new ConcurrentHashMap<String, DistributedResourceAttribute>(8);
        this.operations = new ConcurrentHashMap<String, DistributedResourceOperation>(2);
    }

    /**
     * 为分布式资源添加属性
     */
    public void addAttribute(DistributedResourceAttribute attribute) {

        // A null attribute is ignored without error.
        if (attribute == null) {
            return;
        }

        // Attribute names must be unique. A new name goes into both the local map and the v3
        // resource, while a duplicate throws and leaves both unchanged.
        if (!this.attributes.containsKey(attribute.getAttrName())) {
            this.attributes.put(attribute.getAttrName(), attribute);
            this.distributedResource.addAttribute(attribute.getV3Attribute());
        } else {
            throw new RuntimeException("分布式资源添加属性的时已经存在注册的属性[" + attribute.getAttrName() + "]");
        }
    }

    /**
     * 为分布式资源添加操作，暂不支持
     */
    @Deprecated
    public void addOperation(DistributedResourceOperation operation) {
        // This always throws, so operations can only be supplied through `setOperations`.
        throw new RuntimeException("暂时不支持此方法！");
    }

    public void addExtensionProperty(String key, String value) {
        // The entry is written straight into the wrapped resource's extension map, so it shows up
        // in `getExtensionProperties`.
        this.distributedResource.getExtensionProperties().put(key, value);
    }

    /**
     * 构造符合JMX的ObjectName
     */
    public ObjectName buildObjectName() throws MalformedObjectNameException {
        return ObjectNameBuilder.build(this);
    }

    /**
     * 分布式资源是否拥有特定的属性，并且是可读属性
     */
    public boolean includeReadAttribute(String attrName) {
        // An unknown attribute name gives false rather than an exception, and the same holds for
        // `includeWriteAttribute`.
        if (this.attributes.get(attrName) != null) {
            return this.attributes.get(attrName).isRead();
        }
        return false;
    }

    /**
     * 分布式资源是否拥有特定的属性，并且是可写属性
     */
    public boolean includeWriteAttribute(String attrName) {
        if (this.attributes.get(attrName) != null) {
            return this.attributes.get(attrName).isWrite();
        }
        return false;
    }

    /**
     * 分布式资源获取特定的属性
     */
    public DistributedResourceAttribute getAttribute(String attrName) {
        return this.attributes.get(attrName);
    }

    /**
     * 分布式资源的id
     */
    public String getId() {
        return distributedResource.getId();
    }

    public void setId(String id) {
        distributedResource.setId(id);
    }

    /**
     * 分布式资源是否支持按group的属性访问：如果用户指定了group，则视为支持所属group查询.
     * 
     * @return 是否支持按group的属性访问
     */
    public boolean isGroupManageable() {
        // Both conditions must hold. Since the flag defaults to true, setting group "g" alone
        // gives true, while group "" or null gives false.
        return (groupManageable && StringUtils.hasLength(group));
    }

    public void setGroupManageable(boolean groupManageable) {
        this.groupManageable = groupManageable;
    }

    /**
     * 获取分布式数据的运行时objectName
     */
    public ObjectName getObjectName() {
        // This returns the name stored on the wrapped resource; the result of `buildObjectName` is
        // returned to its caller and not saved here.
        return distributedResource.getObjectName();
    }

    public void setObjectName(ObjectName objectName) {
        distributedResource.setObjectName(objectName);
    }

    /**
     * 获取分布式数据的来源数据id
     */
    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    /**
     * 获取分布式数据所属group
     */
    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * 获取分布式数据的命名域
     */
    public String getDomain() {
        return distributedResource.getDomain();
    }

    public void setDomain(String domain) {
        distributedResource.setDomain(domain);
    }

    public String getVersion() {
        return distributedResource.getVersion();
    }

    public void setVersion(String version) {
        distributedResource.setVersion(version);
    }

    public Map<String, String> getExtensionProperties() {
        return distributedResource.getExtensionProperties();
    }

    public void setExtensionProperties(Map<String, String> extensionProperties) {
        distributedResource.setExtensionProperties(extensionProperties);
    }

    /**
     * 获取分布式数据的属性列表
     */
    public Map<String, DistributedResourceAttribute> getAttributes() {
        // The live map is returned, so entries put into it directly are not copied to the v3
        // resource as `addAttribute` would do.
        return attributes;
    }

    public void setAttributes(Map<String, DistributedResourceAttribute> attributes) {
        // The argument must not be null. The v3 attribute map is rebuilt from scratch from each
        // entry's `getV3Attribute`, replacing any v3 attributes added earlier, and no duplicate
        // check applies.
        this.attributes = attributes;

        //转换为v3版本的属性
        Map<String, com.alipay.drm.client.api.model.DistributedResourceAttribute> v3Attribute = new HashMap<String, com.alipay.drm.client.api.model.DistributedResourceAttribute>();
        for (Map.Entry<String, DistributedResourceAttribute> entry : attributes.entrySet()) {
            v3Attribute.put(entry.getKey(), entry.getValue().getV3Attribute());
        }
        distributedResource.setAttributes(v3Attribute);
    }

    /**
     * @return the operations
     */
    public Map<String, DistributedResourceOperation> getOperations() {
        return operations;
    }

    /**
     * @param operations the operations to set
     */
    public void setOperations(Map<String, DistributedResourceOperation> operations) {
        // Operations are stored only locally and are never passed to the v3 resource.
        this.operations = operations;
    }

    /**
     * @return the desc
     */
    public String getDesc() {
        return this.distributedResource.getDesc();
    }

    /**
     * @param desc the desc to set
     */
    public void setDesc(String desc) {
        this.distributedResource.setDesc(desc);
    }

    @Override
    public String toString() {
        // The string form comes from `ObjectNameBuilder.buildString`, the same helper family that
        // `buildObjectName` uses.
        return ObjectNameBuilder.buildString(this);
    }

    public Object getImplementation() {
        return distributedResource.getImplementation();
    }

    public void setImplementation(Object implementation) {
        // The implementation is kept on the wrapped v3 resource and is separate from
        // `resourceObject`.
        this.distributedResource.setImplementation(implementation);
    }

    public Method getUpdateMethod() {
        return updateMethod;
    }

    public void setUpdateMethod(Method updateMethod) {
        this.updateMethod = updateMethod;
    }

    public Method getReset() {
        return reset;
    }

    public void setReset(Method reset) {
        this.reset = reset;
    }

    /**
     * Changes made through the returned object are not reflected in the local attribute map.
     */
    public com.alipay.drm.client.api.model.DistributedResource getV3Resource() {
        return this.distributedResource;
    }

    public Object getResourceObject() {
        return resourceObject;
    }

    public void setResourceObject(Object resourceObject) {
        this.resourceObject = resourceObject;
    }
}
