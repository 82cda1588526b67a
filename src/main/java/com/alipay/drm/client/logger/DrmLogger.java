package com.alipay.drm.client.logger;

import com.alipay.drm.client.logspace.log.DrmLoggerFactory;
import com.alipay.drm.client.logspace.log.logger.DrmLoggerProxy;

/**
 * drm logger定义
 *
 */
public class DrmLogger {
    // 引导log
    public static final DrmLoggerProxy log_boot = DrmLoggerFactory.getLogger("DRM-BOOT");
    // 监控log，DRM状态改变时，都可以输出日志。
    public static final DrmLoggerProxy log_monitor = DrmLoggerFactory.getLogger("DRM-MONITOR");
    // http数字签名校验的摘要日志
    public static final DrmLoggerProxy log_http = DrmLoggerFactory.getLogger("DRM-HTTP-DIGEST");
    // 心跳摘要日志
    public static final DrmLoggerProxy log_heartbeat = DrmLoggerFactory.getLogger("DRM-HEARTBEAT-DIGEST");
}
