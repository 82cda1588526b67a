/* Stand-in for the outside bolt remoting library (not served by any registry): the server side. */
package com.alipay.remoting.rpc;

import com.alipay.remoting.Connection;
import com.alipay.remoting.ConnectionEventType;
import com.alipay.remoting.RemotingServer;
import com.alipay.remoting.exception.RemotingException;
import com.alipay.remoting.rpc.protocol.RpcProtocol;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A daemon accept thread, one reader thread per connection. Answers every protocol registered in
 * Protocols. The server can also call a client back on a connection it got (BizContext or a
 * CONNECT event), with the default protocol and Hessian 2.
 */
public class RpcServer extends RpcRemoting implements RemotingServer {

    private final int                port;
    private final Set<RpcConnection> connections = Collections
                                                     .newSetFromMap(new ConcurrentHashMap<RpcConnection, Boolean>());
    private volatile ServerSocket    serverSocket;
    private Thread                   acceptor;

    public RpcServer(int port) {
        this.port = port;
    }

    /** Binds to all addresses. */
    public void start() {
        start(null);
    }

    @Override
    public synchronized void start(String ip) {
        if (serverSocket != null) {
            throw new IllegalStateException("Server already started on port " + getPort());
        }
        try {
            ServerSocket socket = new ServerSocket();
            socket.setReuseAddress(true);
            socket.bind(ip == null || ip.isEmpty() ? new InetSocketAddress(port) : new InetSocketAddress(ip, port));
            serverSocket = socket;
        } catch (IOException e) {
            throw new IllegalStateException("Start server failed on " + (ip == null ? "" : ip) + ":" + port + ", "
                                            + e, e);
        }
        final ServerSocket socket = serverSocket;
        acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop(socket);
            }
        }, "remoting-acceptor-" + socket.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket accepted = socket.accept();
                if (socket.isClosed()) {
                    // accepted while stop() was closing the listening socket
                    accepted.close();
                    return;
                }
                accepted.setTcpNoDelay(true);
                RpcConnection connection = new RpcConnection(this, accepted, null);
                connections.add(connection);
                connection.start();
                fireEvent(ConnectionEventType.CONNECT, connection);
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    LOGGER.warning("Accept failed on port " + socket.getLocalPort() + ": " + e);
                }
            }
        }
    }

    /**
     * Closes the listening socket and every connection. Waits for the accept thread to leave
     * accept(): until then the JDK may still complete new connections on the closed socket.
     */
    @Override
    public synchronized void stop() {
        ServerSocket socket = serverSocket;
        serverSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            try {
                acceptor.join(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (RpcConnection connection : new ArrayList<RpcConnection>(connections)) {
            connection.close();
        }
    }

    /** The bound port (useful when constructed with 0). */
    public int getPort() {
        ServerSocket socket = serverSocket;
        return socket != null ? socket.getLocalPort() : port;
    }

    /** One-way call to the client on connection. */
    public void oneway(Connection connection, Object request) throws RemotingException {
        invoke((RpcConnection) connection, request, null, 0, null, RpcProtocol.PROTOCOL_CODE,
            RpcProtocol.SERIALIZER_HESSIAN2, true);
    }

    /** Call to the client on connection, answered by the client's processors. */
    public Object invokeSync(Connection connection, Object request, int timeoutMillis) throws RemotingException,
                                                                                      InterruptedException {
        return invokeSync((RpcConnection) connection, request, null, timeoutMillis, RpcProtocol.PROTOCOL_CODE,
            RpcProtocol.SERIALIZER_HESSIAN2);
    }

    @Override
    void connectionClosed(RpcConnection connection) {
        connections.remove(connection);
        super.connectionClosed(connection);
    }
}
