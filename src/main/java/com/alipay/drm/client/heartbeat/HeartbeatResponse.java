package com.alipay.drm.client.heartbeat;

import java.io.Serializable;
import java.util.Map;

/**
 * The data server's answer to a heartbeat: the data ids whose version differs from the client's,
 * with the server's version, and the time to wait before the next heartbeat.
 */
public class HeartbeatResponse implements Serializable {

    private static final long    serialVersionUID = 1L;

    private Map<String, Integer> diffMap;

    private long                 waitTime;

    public Map<String, Integer> getDiffMap() {
        return diffMap;
    }

    public void setDiffMap(Map<String, Integer> diffMap) {
        this.diffMap = diffMap;
    }

    public long getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(long waitTime) {
        this.waitTime = waitTime;
    }
}
