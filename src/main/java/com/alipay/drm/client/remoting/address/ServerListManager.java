/*
 * Keeps the server this host talks to, chosen by consistent hashing of the local IP over the most
 * recent server address list. setServerAddress rebuilds the hash under a lock, opens a connection
 * to the chosen server through ClientManager, and publishes the new list, hash and server. It then
 * closes the connection to the previous server if that server changed. Readers such as
 * ClientManager read the volatile serverInfo without taking the lock.
 */
package com.alipay.drm.client.remoting.address;

import com.alipay.drm.client.data.ZdrmdataAddressPool;
import com.alipay.drm.client.hash.ConsistentHash;
import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.remoting.client.ClientManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * address manager to prune the old server address and connection.
 */
public class ServerListManager {

    // The singleton pattern is volatile.
    private static volatile ServerListManager serverListManager = null;

    /**
     * the list of server address for consistent hash.
     */
    private List<ServerInfo> serverInfoList = null;

    /**
     * the consistent hash to choose server.
     */
    private volatile ConsistentHash<ServerInfo> consistentHash = null;

    /**
     * Serialises setServerAddress so that two updates cannot interleave their open, publish and
     * close steps.
     */
    private Lock lock = null;

    private volatile ServerInfo serverInfo;

    private ServerListManager(){
        lock = new ReentrantLock();
    }

    public static ServerListManager getInstance(){
        if(null == serverListManager){
            synchronized (ServerListManager.class){
                if(null == serverListManager){
                    serverListManager = new ServerListManager();
                }
            }
        }
        return serverListManager;
    }


    public void setServerAddress(List<String> serverAddressList){
        lock.lock();
        try{
            // A null or empty list returns at once and keeps the current server and connection.
            if(null == serverAddressList || serverAddressList.size() == 0){
                return;
            }
            List<ServerInfo> tempServerInfoList = new ArrayList<ServerInfo>();
            for (String serverAddress : serverAddressList){
                // Null or empty addresses are skipped rather than turned into ServerInfo entries.
                if(null == serverAddress || serverAddress.isEmpty()){
                    continue;
                }
                ServerInfo serverInfo = new ServerInfo(serverAddress);
                tempServerInfoList.add(serverInfo);
            }
            ConsistentHash<ServerInfo> tempHash = new ConsistentHash<ServerInfo>(1000, tempServerInfoList);
            // The node that the new hash maps the local IP to becomes this host's server.
            ServerInfo newServerInfo = tempHash.getNodeFor(ZdrmdataAddressPool.getLocalIp());
            if (null != newServerInfo) {
                try {
                    // The connection is attempted before the new server is published; a failure
                    // here is only logged, and the server is still published.
                    ClientManager.getInstance().initConnection(newServerInfo.getBoltUrl());
                } catch (Exception e) {
                    DrmLogger.log_monitor.error("[connection] init connection error, server: " + newServerInfo, e);
                }
            }
            this.serverInfoList = tempServerInfoList;
            this.consistentHash = tempHash;
            ServerInfo oldServerInfo = this.serverInfo;
            this.serverInfo = newServerInfo;
            try {
                // The old connection is closed only after the switch and only when the server
                // differs, so an unchanged server keeps its connection.
                if (null != oldServerInfo && !oldServerInfo.equals(newServerInfo)) {
                    ClientManager.getInstance().closeConnection(oldServerInfo.getBoltUrl());
                }
            } catch (Exception e) {
                DrmLogger.log_monitor.error("[connection] close connection error, server: " + oldServerInfo);
            }
            DrmLogger.log_monitor.info("[server] change server from " + oldServerInfo + " to " + newServerInfo);
        }finally {
            lock.unlock();
        }
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public List<ServerInfo> getServerInfoList() {
        return serverInfoList;
    }

    /**
     * Reads the hash into a local variable once so a concurrent update cannot swap it mid-call;
     * returns null before the first address list is set.
     */
    private ServerInfo getServerInfoFor(String hostIP){
        ConsistentHash<ServerInfo> tempHash = consistentHash;
        if(null == tempHash){
            return null;
        }
        return tempHash.getNodeFor(hostIP);
    }
}
