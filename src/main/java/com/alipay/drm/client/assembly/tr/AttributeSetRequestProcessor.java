/*
 * Handles attribute-set requests: it takes the data id and the command string from the request,
 * logs them, and runs them through UpdateCommandExecutor with the source tag "TR". A success text
 * is written back only when that call returns normally. Any Throwable is logged and rethrown as a
 * RuntimeException, which the base handleRequest catches and logs a second time.
 */
package com.alipay.drm.client.assembly.tr;

import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.update.UpdateCommandExecutor;
import com.taobao.remoting.RequestProcessor;

/**
 * 属性更新请求处理器<br>
 * <li>接收TR服务端的属性变更指令并执行
 */
public class AttributeSetRequestProcessor extends
        AbstractDrmRequestProcessor<AttributeSetRequest> {

    /*
     * (non-Javadoc)
     * @see com.taobao.remoting.RequestProcessor#interest()
     */
    public Class<AttributeSetRequest> interest() {
        // Declares the request type this processor is registered for.
        return AttributeSetRequest.class;
    }

    /*
     * (non-Javadoc)
     * @see com.alipay.drm.client.assembly.tr.AbstractDrmRequestProcessor#doHandleRequest(java.lang.Object, com.taobao.remoting.RequestProcessor.AppResponseOutput)
     */
    @Override
    protected void doHandleRequest(AttributeSetRequest appRequest,
                                   AppResponseOutput out) {
        try {
            String dataId = appRequest.getDataId();
            String commands = appRequest.getValue();
            if (DrmLogger.log_monitor.isInfoEnabled()) {
                DrmLogger.log_monitor
                        .info("Receive update command from TR server: ["
                                + commands + "] for [" + dataId + "]");
            }
            // If executeCommand throws, the success reply below is skipped and the catch block
            // runs instead.
            UpdateCommandExecutor.executeCommand(commands, dataId,
                    "TR");
            // 返回OK
            out.write("Set value success!");
        } catch (Throwable e) {
            String errorMsg = "Set DRM attribute exception!";
            DrmLogger.log_monitor.error(errorMsg, e);
            // RuntimeException is an Exception, so the base handleRequest catches this again; no
            // reply is written for a failed update.
            throw new RuntimeException(errorMsg, e);
        }
    }

}
