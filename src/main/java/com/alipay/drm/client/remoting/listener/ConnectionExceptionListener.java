/*
 * Handles a connection-exception event by writing one error-level monitor log line with the remote
 * address and the connection's string form; no client state is changed.
 */
package com.alipay.drm.client.remoting.listener;

import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.util.ToStringUtil;
import com.alipay.remoting.Connection;
import com.alipay.remoting.ConnectionEventProcessor;

/**
 * 网络连接异常监听器
 */
public class ConnectionExceptionListener implements ConnectionEventProcessor {

    @Override
    public void onEvent(String remoteAddr, Connection conn) {
        DrmLogger.log_monitor.error("[connection] connection exception, remote: " + remoteAddr
                                    + " , conn: " + ToStringUtil.toString(conn));
    }

}
