package com.alipay.sofa.service.model.drm;

/**
 * Used to describe how to persist data.
 * This type may also be used to store metadata.
 * 
 */
public class DistributedResourcePersistPolicyInfo {
    /**
     * Whether period is used depends on the policy; for example, NoMoreOftenThan uses it as the
     * window length.
     */
    public static enum Policy {
        /**
         * Default policy is selected by server.
         */
        Default, 
        /**
         * Whenever there is an update command.
         */
        OnUpdate,
        /**
         * Persist periodically on the timer.
         */
        OnTimer, 
        /**
         * At most one persist in <code>persistPeriod</code> window.
         */
        NoMoreOftenThan, 
        /**
         * On every timer or on every update.
         */
        Always, 
        /**
         * Never persist.
         */
        Never
    }

    private Policy policy;

    /**
     * The period is stored as a raw string and is never parsed or checked here.
     */
    private String period;

    public Policy getPolicy() {
        return policy;
    }

    public void setPolicy(Policy policy) {
        this.policy = policy;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public DistributedResourcePersistPolicyInfo(Policy policy, String period) {
        this.policy = policy;
        this.period = period;
    }
    
    /**
     * Every getDefault call returns this one shared instance. Calling a setter on it changes the
     * default for all callers.
     */
    static DistributedResourcePersistPolicyInfo defaultPolicyInfo = new DistributedResourcePersistPolicyInfo(Policy.Default,null);
    public static DistributedResourcePersistPolicyInfo getDefault(){
        return defaultPolicyInfo;
    }

}
