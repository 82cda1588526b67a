/*
 * Handles a connection-open event by writing one info-level monitor log line with the remote
 * address and the connection's string form; registration state is left untouched.
 */
package com.alipay.drm.client.remoting.listener;

import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.util.ToStringUtil;
import com.alipay.remoting.Connection;
import com.alipay.remoting.ConnectionEventProcessor;

/**
 * 网络连接打开监听器
 */
public class ConnectionOpenListener implements ConnectionEventProcessor {

    @Override
    public void onEvent(String remoteAddr, Connection conn) {
        DrmLogger.log_monitor.info("[connection] connection open, remote: " + remoteAddr
                                   + " , conn: " + ToStringUtil.toString(conn));
    }

}
