/*
 * Hands out DRM client loggers by asking the SOFA log space manager for a named logger in the DRM
 * log space and wrapping it in a DrmLoggerProxy.
 */
package com.alipay.drm.client.logspace.log;

import com.alipay.drm.client.logspace.log.constants.DrmLogSpaceConstant;
import com.alipay.drm.client.logspace.log.logger.DrmLoggerProxy;
import com.alipay.sofa.common.log.LoggerSpaceManager;

import org.slf4j.Logger;

public class DrmLoggerFactory {

    public static DrmLoggerProxy getLogger(Class<?> clazz) {

        // A null class, or a null or empty name, yields null rather than a proxy, so callers must
        // check the result.
        if (clazz == null) {
            return null;
        }

        // getCanonicalName returns null for anonymous and local classes, and that null then
        // returns null through the empty-name check below.
        return getLogger(clazz.getCanonicalName());
    }

    public static DrmLoggerProxy getLogger(String name) {

        if ((name == null) || (name.isEmpty())) {
            return null;
        }

        Logger logger = LoggerSpaceManager.getLoggerBySpace(name, DrmLogSpaceConstant.DRM_LOG_SPACE);

        return new DrmLoggerProxy(logger);
    }
}
