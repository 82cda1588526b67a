/*
 * Owns the single RpcClient the DRM client uses: request processors and connection event listeners
 * are registered before init, and requests go to whichever server ServerListManager currently
 * holds. ServerListManager calls initConnection and closeConnection here when the chosen server
 * changes. checkAlive reports whether the current server's connection is usable.
 */
package com.alipay.drm.client.remoting.client;

import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.remoting.address.ServerInfo;
import com.alipay.drm.client.remoting.address.ServerListManager;
import com.alipay.drm.client.remoting.listener.ConnectionCloseListener;
import com.alipay.drm.client.remoting.listener.ConnectionExceptionListener;
import com.alipay.drm.client.remoting.listener.ConnectionOpenListener;
import com.alipay.drm.client.remoting.processor.AttributeGetRequestProcessor;
import com.alipay.drm.client.remoting.processor.AttributeSetRequestProcessor;
import com.alipay.drm.client.remoting.processor.SubscriberRegResultProcessor;
import com.alipay.remoting.Connection;
import com.alipay.remoting.ConnectionEventType;
import com.alipay.remoting.Url;
import com.alipay.remoting.exception.RemotingException;
import com.alipay.remoting.rpc.RpcClient;
import com.alipay.remoting.rpc.protocol.UserProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * rpc client manager
 */
public class ClientManager {

    private static volatile ClientManager clientManager;

    private RpcClient rpcClient;

    private List<UserProcessor> processors = new ArrayList<UserProcessor>();

    /**
     * The processors and the CLOSE, CONNECT and EXCEPTION listeners are registered before
     * rpcClient.init(), so the client starts with all of them in place.
     */
    private ClientManager() {
        rpcClient = new RpcClient();
        processors.add(new AttributeGetRequestProcessor());
        processors.add(new AttributeSetRequestProcessor());
        processors.add(new SubscriberRegResultProcessor());
        for(UserProcessor processor : processors){
            rpcClient.registerUserProcessor(processor);
        }
        rpcClient.addConnectionEventProcessor(ConnectionEventType.CLOSE, new ConnectionCloseListener());
        rpcClient.addConnectionEventProcessor(ConnectionEventType.CONNECT, new ConnectionOpenListener());
        rpcClient.addConnectionEventProcessor(ConnectionEventType.EXCEPTION, new ConnectionExceptionListener());
        rpcClient.init();
    }

    /**
     * Get instance of ClientManager.
     *
     * @return instance of ClientManager.
     */
    public static ClientManager getInstance(){
        // Double-checked locking; the volatile field makes the fully built instance visible to
        // other threads.
        if(clientManager == null) {
            synchronized (ClientManager.class) {
                if(clientManager == null){
                    clientManager = new ClientManager();
                }
            }
        }
        return clientManager;
    }

    /**
     * One way request.
     *
     * @param object object
     * @throws RemotingException RemotingException
     * @throws InterruptedException InterruptedException
     */
    public void oneway(Object object) throws RemotingException, InterruptedException {
        // Fails with a RuntimeException before sending when no usable server is selected.
        rpcClient.oneway(getServerInfo().getBoltUrl(), object);
    }

    /**
     * Synchronized request.
     *
     * @param object object
     * @return result
     * @throws RemotingException RemotingException
     * @throws InterruptedException InterruptedException
     */
    public Object invokeSync(Object object) throws RemotingException, InterruptedException {
        ServerInfo serverInfo = getServerInfo();
        return invokeSync(serverInfo, object);
    }

    /**
     * Sends to the given server with that server's own timeout, bypassing the current selection.
     */
    public Object invokeSync(ServerInfo serverInfo, Object object) throws RemotingException, InterruptedException {
        return rpcClient.invokeSync(serverInfo.getBoltUrl(), object, serverInfo.getTimeout());
    }

    /**
     * A missing server and a server without a bolt URL both raise "server is unavailable", so
     * callers of oneway and invokeSync get an unchecked exception rather than a null target.
     */
    private ServerInfo getServerInfo() {
        ServerInfo serverInfo = ServerListManager.getInstance().getServerInfo();
        if (null == serverInfo || null == serverInfo.getBoltUrl()) {
            throw new RuntimeException("server is unavailable");
        }
        return serverInfo;
    }

    /**
     * Gets the connection using the URL's connect timeout, then turns on heartbeats for it; either
     * step may throw to the caller.
     */
    public void initConnection(Url url) throws RemotingException, InterruptedException {
        rpcClient.getConnection(url, url.getConnectTimeout());
        rpcClient.enableConnHeartbeat(url);
    }

    public void closeConnection(Url url) {
        rpcClient.closeConnection(url);
    }

    public boolean checkAlive() {
        try {
            ServerInfo serverInfo = getServerInfo();
            Connection connection = rpcClient.getConnection(serverInfo.getBoltUrl(), serverInfo.getBoltUrl().getConnectTimeout());
            if (null == connection || !connection.isFine()) {
                return false;
            }
        } catch (Exception e) {
            DrmLogger.log_boot.error("check connection alive error", e);
            return false;
        }
        return true;
    }
}
