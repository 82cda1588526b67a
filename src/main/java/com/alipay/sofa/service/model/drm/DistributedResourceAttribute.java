package com.alipay.sofa.service.model.drm;

import com.alipay.drm.client.assembly.confreg.ConfregDataBuilder;
import com.alipay.drm.client.util.ConfigUtil;

import java.lang.reflect.Method;

/**
 * 分布式资源的一个属性 (a @DAttribute property of the old API). It carries the v3 attribute that the
 * TR, confreg and register assemblies publish: the same name and accessors, the v3 resource of
 * this attribute's resource (whose implementation is the resource's proxy), no global scope and
 * the default dependency level (ConfigUtil). Each attribute has its own update and persist policy
 * info, Default unless set.
 */
public class DistributedResourceAttribute {

    private final com.alipay.drm.client.api.model.DistributedResourceAttribute v3Attribute;

    private String                                     readDesc;

    private String                                     writeDesc;

    private String                                     desc;

    /** The value read at build time, as text. */
    private String                                     value;

    private DistributedResource                        resource;

    private final DistributedResourceUpdatePolicyInfo  updatePolicyInfo;

    private final DistributedResourcePersistPolicyInfo persistPolicyInfo;

    public DistributedResourceAttribute(String attrName) {
        v3Attribute = new com.alipay.drm.client.api.model.DistributedResourceAttribute();
        v3Attribute.setAttrName(attrName);
        v3Attribute.setDependency(ConfigUtil.getDefaultDependency());
        updatePolicyInfo = new DistributedResourceUpdatePolicyInfo(
            DistributedResourceUpdatePolicyInfo.Policy.Default, null);
        persistPolicyInfo = new DistributedResourcePersistPolicyInfo(
            DistributedResourcePersistPolicyInfo.Policy.Default, null);
    }

    public String getAttrName() {
        return v3Attribute.getAttrName();
    }

    public Method getReaderMethod() {
        return v3Attribute.getReaderMethod();
    }

    public void setReaderMethod(Method readerMethod) {
        v3Attribute.setReaderMethod(readerMethod);
    }

    public Method getWriterMethod() {
        return v3Attribute.getWriterMethod();
    }

    public void setWriterMethod(Method writerMethod) {
        v3Attribute.setWriterMethod(writerMethod);
    }

    public boolean isRead() {
        return getReaderMethod() != null;
    }

    public boolean isWrite() {
        return getWriterMethod() != null;
    }

    public String getReadDesc() {
        return readDesc;
    }

    public void setReadDesc(String readDesc) {
        this.readDesc = readDesc;
    }

    public String getWriteDesc() {
        return writeDesc;
    }

    public void setWriteDesc(String writeDesc) {
        this.writeDesc = writeDesc;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public DistributedResource getResource() {
        return resource;
    }

    public void setResource(DistributedResource resource) {
        this.resource = resource;
        v3Attribute.setResource(resource.getV3Resource());
    }

    /**
     * "domain:name=resourceId.attribute,version=v@DRM", the data id the v3 assemblies use.
     */
    public String buildDataId() {
        return ConfregDataBuilder.buildDataId(v3Attribute);
    }

    public com.alipay.drm.client.api.model.DistributedResourceAttribute getV3Attribute() {
        return v3Attribute;
    }

    public DistributedResourceUpdatePolicyInfo getUpdatePolicyInfo() {
        return updatePolicyInfo;
    }

    public DistributedResourcePersistPolicyInfo getPersistPolicyInfo() {
        return persistPolicyInfo;
    }
}
