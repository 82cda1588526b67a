/*
 * Serializable payload for one heartbeat, carrying per-data-ID version maps plus the sender's
 * zone, client IP and instance ID.
 */
package com.alipay.drm.client.heartbeat;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Both maps start empty, so a request built without the setters still serializes with empty maps
 * rather than nulls.
 */
public class HeartbeatRequest implements Serializable {

    /**
     * The Constant serialVersionUID.
     */
    private static final long serialVersionUID = 4108005864895598304L;

    /**
     * Maps each data ID to the version of its locally cached value; HeartbeatThread fills it, and
     * when it stays empty no request is sent.
     */
    private Map<String, Integer> versionMap = new HashMap<String, Integer>();

    /**
     * Holds only the data IDs whose ack version differs from their value version, each mapped to
     * that ack version.
     */
    private Map<String, Integer> ackVersionMap = new HashMap<String, Integer>();

    private String             zone;

    private String             clientIp;
    
    private String             instanceId;
    

    public Map<String, Integer> getVersionMap() {
        return versionMap;
    }

    public void setVersionMap(Map<String, Integer> versionMap) {
        this.versionMap = versionMap;
    }

    public Map<String, Integer> getAckVersionMap() {
        return ackVersionMap;
    }

    public void setAckVersionMap(Map<String, Integer> ackVersionMap) {
        this.ackVersionMap = ackVersionMap;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
}
