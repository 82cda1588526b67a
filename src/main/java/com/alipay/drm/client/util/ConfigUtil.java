/*
 * Reads the client's default dependency level and lazy init time once, from system properties,
 * when the class loads, and exposes them through static getters. Unset, empty or unparsable values
 * leave the defaults: WEAK for the dependency level and 0 for the lazy init time.
 */
package com.alipay.drm.client.util;

import com.alipay.drm.client.api.model.DependencyLevel;

/**
 * 配置项工具类
 * 
 */
public class ConfigUtil {
    // Client dependency level from system property drm_default_dependency:
    // NONE=0, ASYNC=50, WEAK=100, STRONG=200, EAGER=300, or a plain number
    private static int defaultDependency = DependencyLevel.WEAK;
    /**
     * Stays 0 unless drm_lazy_init_time holds an integer.
     */
    private static int        lazyInitTime      = 0;

    static {
        String defaultDep = System.getProperty("drm_default_dependency");
        if (null != defaultDep && !defaultDep.isEmpty()) {

            // Names match case-insensitively, so "strong" selects STRONG.
            if ("NONE".equalsIgnoreCase(defaultDep)) {
                defaultDependency = DependencyLevel.NONE;
            } else if ("ASYNC".equalsIgnoreCase(defaultDep)) {
                defaultDependency = DependencyLevel.ASYNC;
            } else if ("WEAK".equalsIgnoreCase(defaultDep)) {
                defaultDependency = DependencyLevel.WEAK;
            } else if ("STRONG".equalsIgnoreCase(defaultDep)) {
                defaultDependency = DependencyLevel.STRONG;
            } else if ("EAGER".equalsIgnoreCase(defaultDep)) {
                defaultDependency = DependencyLevel.EAGER;
            } else {
                // Any other text is read as a number, so "150" sets level 150, while "abc" keeps
                // the earlier default.
                try {
                    defaultDependency = Integer.valueOf(defaultDep);
                } catch (NumberFormatException e) {
                    // ignore wrong configuration
                }
            }

        }
        String lazyinit = System.getProperty("drm_lazy_init_time");
        if (null != lazyinit && !lazyinit.isEmpty()) {
            try {
                lazyInitTime = Integer.valueOf(lazyinit);
            } catch (NumberFormatException e) {
                //ignore wrong configuration
            }
        }
    }

    public static int getLazyInitTime() {
        return lazyInitTime;
    }

    public static int getDefaultDependency() {
        return defaultDependency;
    }
}
