/*
 * Obtains remoting clients for heartbeat requests from ClientManager.getImpl() under the drmclient
 * symbol, waiting a bounded time for each connection.
 */
package com.alipay.drm.client.heartbeat;

import com.alipay.drm.client.logger.DrmLogger;
import com.taobao.remoting.Client;
import com.taobao.remoting.ClientManager;
import com.taobao.remoting.IOEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 类TRClient.java的实现描述：tr客户端，用于发送心跳请求
 */
public class TRClient {

    private static final String           SYMBOL       = "drmclient";

    /** 获取连接超时时间. */
    private static final long             GET_CONN_TIMEOUT = 3000;

    private final ClientManager           clientManager    = ClientManager.getImpl();

    /**
     * An empty listener list, passed on every lookup.
     */
    private final List<IOEventListener>   ioEventListeners = new ArrayList<IOEventListener>();

    public Client getClient(String formatedUrl) throws Exception {
        Client client = null;
        try {
            ClientManager.ClientFuture clientFuture = this.clientManager.getAsync(SYMBOL, formatedUrl, this.ioEventListeners, null);
            if (null != clientFuture) {
                // Waits up to GET_CONN_TIMEOUT (3000) for the connection; a null future yields a
                // null client, which HeartbeatThread treats as a request error.
                client = clientFuture.get(GET_CONN_TIMEOUT);
            }
            return client;
        } catch (Exception e) {
            DrmLogger.log_monitor.error("Get tr client exception", e);
            // The exception is logged here and then rethrown, so the caller's round fails.
            throw e;
        }
    }
}
