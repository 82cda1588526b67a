/*
 * Immutable description of one operation parameter: the constructor sets its name, type and
 * description once, the getters return them, and no value is checked for null.
 */
package com.alipay.sofa.service.model.drm;

/**
 * 分布式资源操作的一个入参: its name, type and description.
 */
public class DistributedResourceOperationParameter {

    private final String   name;

    private final Class<?> type;

    private final String   desc;

    public DistributedResourceOperationParameter(String name, Class<?> type, String desc) {
        this.name = name;
        this.type = type;
        this.desc = desc;
    }

    public String getName() {
        return name;
    }

    public Class<?> getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
