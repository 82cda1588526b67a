/* Stand-in for the outside bolt remoting library (not served by any registry): the client side. */
package com.alipay.remoting.rpc;

import com.alipay.remoting.Connection;
import com.alipay.remoting.ConnectionEventType;
import com.alipay.remoting.InvokeCallback;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.Url;
import com.alipay.remoting.exception.RemotingException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps one connection per "ip:port", opened on first use (with the Url's connect timeout) and
 * opened again after it closed. Processors registered here answer requests the server sends on
 * these connections. Calls use the Url's protocol code and serializer.
 */
public class RpcClient extends RpcRemoting {

    private static final int                   HEARTBEAT_SECONDS = 15;

    private final Map<String, RpcConnection> connections   = new ConcurrentHashMap<String, RpcConnection>();
    private final Map<String, Object>        connectLocks  = new ConcurrentHashMap<String, Object>();
    private final Set<String>                heartbeatKeys = Collections
                                                               .newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final AtomicBoolean              inited        = new AtomicBoolean();

    public RpcClient() {
    }

    /** Starts the heartbeat timer; calls work without it. */
    public void init() {
        if (inited.compareAndSet(false, true)) {
            TIMER.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    sendHeartbeats();
                }
            }, HEARTBEAT_SECONDS, HEARTBEAT_SECONDS, TimeUnit.SECONDS);
        }
    }

    public void oneway(Url url, Object request) throws RemotingException, InterruptedException {
        oneway(url, request, null);
    }

    public void oneway(Url url, Object request, InvokeContext invokeContext) throws RemotingException,
                                                                           InterruptedException {
        RpcConnection connection = connect(url, url.getConnectTimeout(), invokeContext);
        invoke(connection, request, invokeContext, 0, null, protocolOf(url), url.getSerializer(), true);
    }

    public Object invokeSync(Url url, Object request, int timeoutMillis) throws RemotingException,
                                                                         InterruptedException {
        return invokeSync(url, request, null, timeoutMillis);
    }

    /** Waits for the response; InvokeTimeoutException when none came within timeoutMillis. */
    public Object invokeSync(Url url, Object request, InvokeContext invokeContext, int timeoutMillis)
        throws RemotingException, InterruptedException {
        RpcConnection connection = connect(url, url.getConnectTimeout(), invokeContext);
        return invokeSync(connection, request, invokeContext, timeoutMillis, protocolOf(url), url.getSerializer());
    }

    public RpcResponseFuture invokeWithFuture(Url url, Object request, InvokeContext invokeContext,
                                              int timeoutMillis) throws RemotingException, InterruptedException {
        RpcConnection connection = connect(url, url.getConnectTimeout(), invokeContext);
        return new RpcResponseFuture(invoke(connection, request, invokeContext, timeoutMillis, null,
            protocolOf(url), url.getSerializer(), false));
    }

    /** The callback gets the response, or the error (InvokeTimeoutException after timeoutMillis). */
    public void invokeWithCallback(Url url, Object request, InvokeContext invokeContext, InvokeCallback callback,
                                   int timeoutMillis) throws RemotingException, InterruptedException {
        RpcConnection connection = connect(url, url.getConnectTimeout(), invokeContext);
        // A failed write throws from this call and the callback is never told, whereas bolt
        // reports a send failure to the callback's onException.
        invoke(connection, request, invokeContext, timeoutMillis, callback, protocolOf(url), url.getSerializer(),
            false);
    }

    /** The pooled connection to url, opened now if there is none that is fine. */
    public Connection getConnection(Url url, int connectTimeout) throws RemotingException, InterruptedException {
        return connect(url, connectTimeout, null);
    }

    /** Sends a heartbeat frame every 15 s on the connection to url; a failed write closes it. */
    public void enableConnHeartbeat(Url url) {
        // Heartbeats here run only after init() and only for addresses passed in here, on a fixed
        // 15 s delay; bolt turns heartbeat on for each connection by default and sends it when the
        // connection has been idle.
        heartbeatKeys.add(keyOf(url));
    }

    public void closeConnection(Url url) {
        RpcConnection connection = connections.remove(keyOf(url));
        if (connection != null) {
            connection.close();
        }
    }

    /** Protocol code of the calls to url. */
    protected byte protocolOf(Url url) {
        return url.getProtocol();
    }

    private RpcConnection connect(Url url, int connectTimeout, InvokeContext invokeContext)
                                                                                          throws RemotingException {
        // Pooled by ip:port with a single connection, so the Url's _CONNECTIONNUM never takes
        // effect here; bolt keeps up to that many connections per address and picks among them.
        String key = keyOf(url);
        RpcConnection connection = connections.get(key);
        if (connection == null || !connection.isFine()) {
            connectLocks.putIfAbsent(key, new Object());
            synchronized (connectLocks.get(key)) {
                connection = connections.get(key);
                if (connection == null || !connection.isFine()) {
                    long start = System.currentTimeMillis();
                    connection = open(url, key, connectTimeout);
                    if (invokeContext != null) {
                        invokeContext.put("bolt.client.conn.createtime", System.currentTimeMillis() - start);
                    }
                }
            }
        }
        if (invokeContext != null) {
            invokeContext.put("bolt.client.local.ip", connection.getLocalIP());
            invokeContext.put("bolt.client.local.port", connection.getLocalPort());
        }
        return connection;
    }

    private RpcConnection open(Url url, String key, int connectTimeout) throws RemotingException {
        Socket socket = new Socket();
        try {
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(url.getIp(), url.getPort()), connectTimeout > 0 ? connectTimeout
                : 1000);
            RpcConnection connection = new RpcConnection(this, socket, key);
            connections.put(key, connection);
            connection.start();
            fireEvent(ConnectionEventType.CONNECT, connection);
            return connection;
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // nothing to do
            }
            throw new RemotingException("Create connection failed, address: " + key + ", " + e, e);
        }
    }

    @Override
    void connectionClosed(RpcConnection connection) {
        connections.remove(connection.key, connection);
        super.connectionClosed(connection);
    }

    private void sendHeartbeats() {
        for (Map.Entry<String, RpcConnection> entry : connections.entrySet()) {
            RpcConnection connection = entry.getValue();
            if (heartbeatKeys.contains(entry.getKey()) && connection.isFine()) {
                try {
                    connection.send(new Frame((byte) 1, Frame.HEARTBEAT, 0, (byte) 0));
                } catch (IOException e) {
                    connection.close();
                }
            }
        }
    }

    private static String keyOf(Url url) {
        return url.getIp() + ":" + url.getPort();
    }
}
