/*
 * Handles a connection-close event from the remoting layer: it logs the remote address with a
 * string form of the connection, then calls reset on the RegisterClient singleton.
 */
package com.alipay.drm.client.remoting.listener;

import com.alipay.drm.client.assembly.register.RegisterClient;
import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.util.ToStringUtil;
import com.alipay.remoting.Connection;
import com.alipay.remoting.ConnectionEventProcessor;

/**
 * 网络连接关闭监听器
 */
public class ConnectionCloseListener implements ConnectionEventProcessor {

    @Override
    public void onEvent(String remoteAddr, Connection conn) {
        DrmLogger.log_monitor.info("[connection] connection close, remote: " + remoteAddr
                                   + " , conn: " + ToStringUtil.toString(conn));
        // Runs on every close event, whichever remote address closed.
        RegisterClient.getInstance().reset();
        DrmLogger.log_monitor.info("[register] connection close, reset registers");
    }

}
