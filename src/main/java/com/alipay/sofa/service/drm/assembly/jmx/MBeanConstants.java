/*
 * Names of ModelMBean descriptor fields and values that MBeanBuilder writes: the managed resource
 * type, the get and set method mapping, role, visibility and currency time limit. The log,
 * persistence and default field names are not referenced by MBeanBuilder.
 */
package com.alipay.sofa.service.drm.assembly.jmx;

/**
 * MBean允许的声明
 */
public interface MBeanConstants {
    /**
     * The only managed resource type that RequiredModelMBean.setManagedResource accepts.
     */
    public static final String MR_TYPE_OBJECT_REFERENCE = "ObjectReference";
    public static final String FIELD_GET_METHOD         = "getMethod";
    public static final String FIELD_SET_METHOD         = "setMethod";
    public static final String FIELD_LOG                = "log";
    public static final String FIELD_LOG_FILE           = "logFile";
    public static final String FIELD_CURRENCY_TIME_LIMIT = "currencyTimeLimit";
    public static final String FIELD_DEFAULT            = "default";
    public static final String FIELD_PERSIST_POLICY     = "persistPolicy";
    public static final String FIELD_PERSIST_PERIOD     = "persistPeriod";
    public static final String FIELD_PERSIST_LOCATION   = "persistLocation";
    public static final String FIELD_PERSIST_NAME       = "persistName";
    public static final String FIELD_ROLE               = "role";
    public static final String ROLE_GETTER              = "getter";
    public static final String ROLE_SETTER              = "setter";
    public static final String FIELD_VISIBILITY         = "visibility";
    /**
     * JMX visibility level 4, the least visible, applied to attribute accessor operations.
     */
    public static final Integer ATTRIBUTE_OPERATION_VISIBILITY = Integer.valueOf(4);
}
