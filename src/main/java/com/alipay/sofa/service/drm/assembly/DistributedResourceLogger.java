package com.alipay.sofa.service.drm.assembly;

import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.logspace.log.logger.DrmLoggerProxy;

/**
 * 主要用于提供启动阶段需要使用的 Logger
 */
public interface DistributedResourceLogger {
    /**
     * 启动阶段用的 logger
     */
    DrmLoggerProxy log_boot = DrmLogger.log_boot;
    /**
     * 监控、性能数据相关的 logger
     */
    DrmLoggerProxy log_monitor = DrmLogger.log_monitor;
}
