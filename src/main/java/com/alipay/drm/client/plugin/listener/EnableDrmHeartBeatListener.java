/*
 * Turns on the DRM client's heartbeat module once the SOFA runtime reports that the application
 * has started.
 */
package com.alipay.drm.client.plugin.listener;

import com.alipay.drm.client.DRMClient;
import com.alipay.drm.client.DistributedResourceManager;
import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;

/**
 * 激活心跳
 *
 */
public class EnableDrmHeartBeatListener implements SofaRuntimeEventListener {
    private DistributedResourceManager resourceManager = DRMClient.getInstance();

    @Override
    public boolean support(SofaRuntimeEvent event) {
        // Only the application-started event is accepted, so handleEvent runs just for that event.
        return event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED;
    }

    @Override
    public void handleEvent(SofaRuntimeEvent event) {
        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        ClassLoader bundleClassLoader = getClass().getClassLoader();
        try {
            // The call runs with this listener's own class loader as the context loader, so
            // lookups through the context loader inside it see this class's loader.
            Thread.currentThread().setContextClassLoader(bundleClassLoader);
            resourceManager.enableHeartbeatModule();
            DrmLogger.log_boot.info(getClass().getSimpleName() + " enable heartbeat module success");
        } catch (Exception e) {
            DrmLogger.log_boot.error(getClass().getSimpleName() + " enable heartbeat module error", e);
            // The failure is logged, then rethrown unchecked so the caller also sees it.
            throw new RuntimeException(e);
        } finally {
            // Restored in finally so the thread keeps its original loader even on failure.
            Thread.currentThread().setContextClassLoader(oldClassLoader);
        }
    }

    @Override
    public int getOrder() {
        return 10;
    }
}
