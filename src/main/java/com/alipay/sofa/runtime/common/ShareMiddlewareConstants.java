/*
 * Property key names for the environment, instance id, cloud endpoint and middleware access and
 * secret credentials, kept as interface constants.
 */
package com.alipay.sofa.runtime.common;

public interface ShareMiddlewareConstants {
    /**
     * common
     */
    String ENV_NAME                    = "com.alipay.env";
    String INSTANCE_ID_NAME            = "com.alipay.instanceid";

    String ANTCLOUD_ENDPOINT_KEY       = "com.antcloud.antvip.endpoint";
    String MIDDLEWARE_ACCESS_KEY       = "com.antcloud.mw.access";
    String MIDDLEWARE_SECRET_KEY       = "com.antcloud.mw.secret";
}
