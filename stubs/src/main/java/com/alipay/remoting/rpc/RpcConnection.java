/* Stand-in for the outside bolt remoting library (not served by any registry): a socket connection with its reader thread. */
package com.alipay.remoting.rpc;

import com.alipay.remoting.Connection;
import com.alipay.remoting.ConnectionEventType;
import com.alipay.remoting.exception.RemotingException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One blocking socket. A daemon reader thread reads frames and hands them to the owning client or
 * server; writers share the output stream under a lock. Calls waiting for a response are kept in
 * {@link #pending} and fail when the connection closes.
 */
final class RpcConnection implements Connection {

    final Map<Integer, InvokeFuture> pending = new ConcurrentHashMap<Integer, InvokeFuture>();
    final String                     key;
    private final RpcRemoting        owner;
    private final Socket             socket;
    private final DataInputStream    in;
    private final DataOutputStream   out;
    private final AtomicBoolean      closed  = new AtomicBoolean();

    RpcConnection(RpcRemoting owner, Socket socket, String key) throws IOException {
        this.owner = owner;
        this.socket = socket;
        this.key = key;
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    void start() {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "remoting-reader-" + getRemoteAddress());
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop() {
        try {
            while (!closed.get()) {
                owner.onFrame(this, Frame.readFrom(in));
            }
        } catch (EOFException e) {
            // the other side closed the connection
        } catch (IOException e) {
            if (!closed.get()) {
                RpcRemoting.LOGGER.fine("Connection " + this + " failed: " + e);
                owner.fireEvent(ConnectionEventType.EXCEPTION, this);
            }
        } finally {
            close();
        }
    }

    /** Writes one frame; the caller closes the connection when this throws. */
    void send(Frame frame) throws IOException {
        synchronized (out) {
            frame.writeTo(out);
        }
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already gone
        }
        for (Integer id : new ArrayList<Integer>(pending.keySet())) {
            InvokeFuture future = pending.remove(id);
            if (future != null) {
                future.fail(new RemotingException("Connection closed: " + getRemoteAddress()));
            }
        }
        owner.connectionClosed(this);
    }

    @Override
    public boolean isFine() {
        return !closed.get() && !socket.isClosed() && socket.isConnected();
    }

    @Override
    public String getLocalIP() {
        return socket.getLocalAddress().getHostAddress();
    }

    @Override
    public int getLocalPort() {
        return socket.getLocalPort();
    }

    @Override
    public String getRemoteIP() {
        return socket.getInetAddress().getHostAddress();
    }

    @Override
    public int getRemotePort() {
        return socket.getPort();
    }

    String getRemoteAddress() {
        return getRemoteIP() + ":" + getRemotePort();
    }

    @Override
    public String toString() {
        return getLocalIP() + ":" + getLocalPort() + "->" + getRemoteAddress();
    }
}
