/*
 * Attribute names for signature, algorithm, timestamp and access key; each one begins with '!'.
 */
package com.alipay.drm.client.api.constants;

/**
 * 注册中心功能常量类
 * 
 */
public class RegisterConstants {

    public static final String SIGNATURE_ATTRIBUTE_NAME             = "!Signature";
    public static final String ALGORITHM_ATTRIBUTE_NAME             = "!Algorithm";
    public static final String TIMESTAMP_ATTRIBUTE_NAME             = "!Timestamp";
    public static final String ACCESS_KEY_ATTRIBUTE_NAME            = "!AccessKey";
    

}
