/*
 * A mutable holder filled by DistributedResourceBuilder. AttributeGetRequestProcessor invokes
 * readerMethod on the owning resource's implementation. ObjectNameBuilder joins the resource's id
 * and version with attrName under the resource's domain or under globalScope.
 */
package com.alipay.drm.client.api.model;

import com.alipay.drm.client.policy.constants.DrmPolicyEnum;

import java.lang.reflect.Method;

/**
 * One dynamic attribute of a resource: its name, global scope, dependency level and policy, and
 * the bean's getter and setter for it.
 */
public class DistributedResourceAttribute {

    /**
     * The annotation's name, or the field name when that is empty.
     */
    private String              attrName;

    /**
     * Stands in for the resource's domain in ObjectNameBuilder.buildGlobal.
     */
    private String              globalScope;

    /**
     * ConfigUtil's default when the annotation gives NOT_ASSIGNED.
     */
    private int                 dependency;

    /**
     * Stays DEFAULT until setPolicy runs.
     */
    private DrmPolicyEnum       policy = DrmPolicyEnum.DEFAULT;

    /**
     * Called with no arguments on the resource's implementation. It is null when the bean has no
     * getter for the field.
     */
    private Method              readerMethod;

    private Method              writerMethod;

    /**
     * Back-link that name building and value reads go through, so it must be set before either
     * runs.
     */
    private DistributedResource resource;

    public String getAttrName() {
        return attrName;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    public String getGlobalScope() {
        return globalScope;
    }

    public void setGlobalScope(String globalScope) {
        this.globalScope = globalScope;
    }

    public int getDependency() {
        return dependency;
    }

    public void setDependency(int dependency) {
        this.dependency = dependency;
    }

    public DrmPolicyEnum getPolicy() {
        return policy;
    }

    public void setPolicy(DrmPolicyEnum policy) {
        this.policy = policy;
    }

    public Method getReaderMethod() {
        return readerMethod;
    }

    public void setReaderMethod(Method readerMethod) {
        this.readerMethod = readerMethod;
    }

    public Method getWriterMethod() {
        return writerMethod;
    }

    public void setWriterMethod(Method writerMethod) {
        this.writerMethod = writerMethod;
    }

    public DistributedResource getResource() {
        return resource;
    }

    public void setResource(DistributedResource resource) {
        this.resource = resource;
    }
}
