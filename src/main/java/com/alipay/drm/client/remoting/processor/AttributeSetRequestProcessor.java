/*
 * Applies a remote write: it logs the incoming command and dataId, then passes the raw command to
 * UpdateCommandExecutor with channel BOLT, which decides how to parse and apply it.
 */
package com.alipay.drm.client.remoting.processor;

import com.alipay.drm.client.api.model.AttributeSetRequest;
import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.update.UpdateCommandExecutor;
import com.alipay.remoting.BizContext;

import java.util.concurrent.Executor;

public class AttributeSetRequestProcessor extends AbstractAttributeProcessor<AttributeSetRequest> {

    @Override
    public Object doHandleRequest(BizContext bizCtx, AttributeSetRequest request) throws Exception {
        try {
            String dataId = request.getDataId();
            String originalCommand = request.getValue();
            if (DrmLogger.log_monitor.isInfoEnabled()) {
                DrmLogger.log_monitor.info("[attribute] Receive update command from zdrmdata server: [" + originalCommand + "] for ["
                         + dataId + "]");
            }
            UpdateCommandExecutor.executeCommand(originalCommand, dataId, "BOLT");
            // executeCommand also returns normally when it ignores a command (null, unknown
            // format, stale or invalid version), so this reply does not prove that a value
            // changed.
            return "Set value success!";
        } catch (Throwable t) {
            String msg = "Set DRM attribute exception!";
            DrmLogger.log_monitor.error(msg, t);
            throw new RuntimeException(msg, t);
        }
    }


    @Override
    public String interest() {
        return AttributeSetRequest.class.getName();
    }


    @Override
    public Executor getExecutor() {
        return executor;
    }
}
