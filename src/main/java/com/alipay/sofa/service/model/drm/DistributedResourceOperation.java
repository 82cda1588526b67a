/*
 * Immutable holder for one operation of a resource. The constructor fixes its name, return type,
 * description and parameter array, and the getters hand them back unchanged; nothing here checks
 * for null.
 */
package com.alipay.sofa.service.model.drm;

/**
 * 分布式资源的一个操作 (a @DOperation method): its name, return type, description and parameters.
 */
public class DistributedResourceOperation {

    private final String                                  name;

    private final Class<?>                                returnType;

    private final String                                  desc;

    private final DistributedResourceOperationParameter[] operationParameters;

    public DistributedResourceOperation(String name, Class<?> returnType, String desc,
                                        DistributedResourceOperationParameter[] operationParameters) {
        this.name = name;
        this.returnType = returnType;
        this.desc = desc;
        this.operationParameters = operationParameters;
    }

    public String getName() {
        return name;
    }

    public Class<?> getReturnType() {
        return returnType;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Returns the very array the constructor stored, not a copy, so changes to its elements made
     * through either reference are seen by all holders.
     */
    public DistributedResourceOperationParameter[] getOperationParameters() {
        return operationParameters;
    }
}
