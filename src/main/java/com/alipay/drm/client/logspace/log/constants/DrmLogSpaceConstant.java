/*
 * Names the SOFA log space that DrmLoggerFactory looks its loggers up in.
 */
package com.alipay.drm.client.logspace.log.constants;

public class DrmLogSpaceConstant {

    /** sofa log space */
    public static final String DRM_LOG_SPACE = "com.alipay.sofa.ddcs";
}
