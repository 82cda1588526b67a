package com.alipay.sofa.service.model.drm;

/**
 * Used to describe how to update data. This type may also be used to store metadata.
 * 
 */
public class DistributedResourceUpdatePolicyInfo {
    public static enum Policy {
        Default, Lazy, Immediately, Repeatable
    }

    private Policy policy;
    /**
     * The lazy time is a raw string that is not parsed here; it is null in the default instance.
     */
    private String lazyTime;

    public Policy getPolicy() {
        return policy;
    }

    public void setPolicy(Policy policy) {
        this.policy = policy;
    }

    public String getLazyTime() {
        return lazyTime;
    }

    /**
     * @param lazyTime the lazyTime to set
     */
    public void setLazyTime(String lazyTime) {
        this.lazyTime = lazyTime;
    }

    public DistributedResourceUpdatePolicyInfo(Policy policy, String lazyTime) {
        this.policy = policy;
        this.lazyTime = lazyTime;
    }
    
    /**
     * A single shared instance is returned on every call, so changing it through its setters
     * changes the default everywhere.
     */
    static DistributedResourceUpdatePolicyInfo defaultPolicyInfo = new DistributedResourceUpdatePolicyInfo(Policy.Default,null);
    public static DistributedResourceUpdatePolicyInfo getDefault(){
        return defaultPolicyInfo;
    }

}
