/*
 * Runs a background heartbeat forever: after a random start delay it loops, sleeping waitTime,
 * then reporting every local cache version to a DRM server and applying the differences the server
 * returns. The server is reached through ClientManager when ZdrmdataAddressPool reports a server
 * available, and through TRClient against a heartbeat URL otherwise. A response can change
 * waitTime, and the static allowUpdate flag decides whether diffs are applied or only logged. Each
 * round writes one HeartbeatLogContext to the heartbeat log and to metrics, however the round
 * ends.
 */
package com.alipay.drm.client.heartbeat;

import com.alipay.drm.client.assembly.DistributedResourceAttributeHolder;
import com.alipay.drm.client.assembly.DrmAck;
import com.alipay.drm.client.assembly.DrmValue;
import com.alipay.drm.client.assembly.LocalValueCache;
import com.alipay.drm.client.data.ZdrmdataAddressPool;
import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.logger.HeartbeatLogContext;
import com.alipay.drm.client.remoting.address.ServerInfo;
import com.alipay.drm.client.remoting.address.ServerListManager;
import com.alipay.drm.client.remoting.client.ClientManager;
import com.alipay.drm.client.update.UpdateCommandExecutor;
import com.alipay.drm.client.util.MetricsUtil;
import com.alipay.drm.client.logger.constants.LoggerConstants;
import com.taobao.remoting.Client;

import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;

/**
 * @Title: HeartbeatThread.java
 * @Description: 心跳类
 */
public class HeartbeatThread extends Thread {

    /**
     * Volatile, so a change made through setAllowUpdate on another thread is seen when the next
     * response is processed; being static, it is shared by every instance.
     */
    private static volatile boolean allowUpdate = true;

    
    public static void setAllowUpdate(boolean allowUpdate){
        HeartbeatThread.allowUpdate=allowUpdate;
    }
    
    /** 暂停一个定时器的时间. */
    private long waitTime = 30000;
    
    /** 服务端下发等待时间的最小生效值. */
    private long minWaitTime = 3000;
    

    /**
     * Used only on the path where no server is available; setTrClient swaps it.
     */
    private TRClient trClient = new TRClient();

    public void setTrClient(TRClient trClient) {
        this.trClient = trClient;
    }

    @Override
    public void run() {
        try {
            //随机等待一段时间
            Random random = new Random();
            // Picks a first delay within waitTime; nextLong() % 30000 can be negative, hence the
            // sign flip, for example -12345 becomes 12345.
            long delayTime = random.nextLong() % waitTime;
            if ( delayTime < 0 ) {
                delayTime = -delayTime;
            }
            Thread.sleep(delayTime);
        } catch (Throwable t) {
            DrmLogger.log_monitor.error("start heartbeat exception",t);
        }
        // Never exits: any exception from a round, including an interrupt during its sleep, is
        // logged and the next round begins.
        while (true) {
            try {
                heartbeat();
            } catch (Throwable t) {
                DrmLogger.log_monitor.error("Heartbeat exception", t);
            }
        }
    }

    private void heartbeat() throws Exception {
        // Sleeping first puts each report one full waitTime after the previous round, and a
        // waitTime changed by the last response takes effect here.
        Thread.sleep(waitTime);
        // 输出日志用的对象
        HeartbeatLogContext logContext = new HeartbeatLogContext();
        try {
            // 1.判断zone信息是否存在
            String zone = ZdrmdataAddressPool.getDrmClientZone();
            // Without a zone nothing is sent, and the finally block still logs the illegal-zone
            // result.
            if (StringUtils.isBlank(zone)) {
                logContext.setResultCode(LoggerConstants.RESULT_CODE_ILLEGAL_ZONE);
                return;
            }
            logContext.setZone(zone);
            // 2.取keepalive url
            ServerInfo serverInfo = null;
            String url;
            // The server-list path needs a ServerInfo and the fallback path needs a heartbeat URL;
            // if either is missing, the round ends as an illegal URL.
            if (ZdrmdataAddressPool.isServerAvailable()) {
                serverInfo = ServerListManager.getInstance().getServerInfo();
                if (null == serverInfo) {
                    logContext.setResultCode(LoggerConstants.RESULT_CODE_ILLEGAL_URL);
                    return;
                }
                url = serverInfo.getUrl();
            } else {
                url = ZdrmdataAddressPool.getHeartbeatUrl();
                if (url == null) {
                    logContext.setResultCode(LoggerConstants.RESULT_CODE_ILLEGAL_URL);
                    return;
                }
            }
            logContext.setHeartBeatUrl(url);

            // 3.组请求
            HeartbeatRequest request = buildRequest(zone);
            logContext.setRequestCount(String.valueOf(request.getVersionMap().size()));
            // 如果本地无数据，不需要执行心跳
            if (request.getVersionMap().isEmpty()) {
                logContext.setResultCode(LoggerConstants.RESULT_CODE_SUCCESS);
                return;
            }

            // 4.发请求
            // 记录开始请求时间
            logContext.setStartTimeRequest(System.currentTimeMillis());
            Object result = null;
            try {
                if (ZdrmdataAddressPool.isServerAvailable()) {
                    result = ClientManager.getInstance().invokeSync(serverInfo, request);
                } else {
                    Client client = this.trClient.getClient(url);
                    // A null client ends the round as a request error without throwing.
                    if (client == null) {
                        logContext.setResultCode(LoggerConstants.RESULT_CODE_REQUEST_ERROR);
                        // 记录结束请求时间，用作统计
                        logContext.setEndTimeRequest(System.currentTimeMillis());
                        return;
                    }
                    result = client.invokeWithSync(request, null);
                }
                // 记录结束请求时间，用作统计
                logContext.setEndTimeRequest(System.currentTimeMillis());
            } catch (Throwable t) {
                logContext.setResultCode(LoggerConstants.RESULT_CODE_REQUEST_ERROR);
                // 记录结束请求时间，用作统计
                logContext.setEndTimeRequest(System.currentTimeMillis());
                // The end time is recorded before the rethrow, so run logs the failure and the
                // finally block still writes a complete log context.
                throw new RuntimeException(t);
            }

            // 5.处理返回结果
            processResponse((HeartbeatResponse) result, logContext);
        } finally {
            // 记录日志
            DrmLogger.log_heartbeat.info(logContext);
            // 统计
            MetricsUtil.collectHeartbeatRequest(logContext);
        }
    }

    /**
     * Every cached data ID goes into versionMap, and only those whose value and ack versions
     * differ also go into ackVersionMap; for example, value 5 with ack 3 sends ack 3, and value 5
     * with ack 5 sends no ack.
     */
    private HeartbeatRequest buildRequest(String zone) {
        HeartbeatRequest request = new HeartbeatRequest();
        request.setZone(zone); 
        request.setClientIp(ZdrmdataAddressPool.getLocalIp());
        request.setInstanceId(ZdrmdataAddressPool.getAntcloudInstanceId());
        Map<String,LocalValueCache> caches = DistributedResourceAttributeHolder.getCaches();
        for ( LocalValueCache cache : caches.values() ) {
            request.getVersionMap().put(cache.getDataId(), cache.getDrmValue().getVersion());
            if ( cache.getDrmValue().getVersion() != cache.getDrmAck().getVersion() ) {
                request.getAckVersionMap().put(cache.getDataId(), cache.getDrmAck().getVersion());
            }
        }
        return request;
    }

    private void processResponse(HeartbeatResponse response, HeartbeatLogContext logContext) {
        logContext.setStartTimeResponse(System.currentTimeMillis());
        Map<String, Integer> diffMap = response.getDiffMap();
        // waitTime changes only when the server asks for at least minWaitTime (3000): 5000 is
        // adopted, while 1000 is ignored and the old value is kept. The logged next wait is the
        // server value either way.
        if (response.getWaitTime() >= minWaitTime ) {
            waitTime = response.getWaitTime();
        }

        // 输出日志用
        logContext.setNextWaitTime(String.valueOf(response.getWaitTime()));
        if (diffMap != null && !diffMap.isEmpty()) {
            logContext.setResultCode(LoggerConstants.RESULT_CODE_REQUEST_NONSYNC);
            logContext.setDiffCount(diffMap.size());
            for ( Map.Entry<String,Integer> entry : diffMap.entrySet() ) {
                try {
                    String dataId = entry.getKey();
                    Integer version = entry.getValue();
                    if(allowUpdate){
                        // A positive server version triggers an update command for that version
                        // tagged HEARTBEAT, zero resets the local value and ack to version 0, and
                        // negative versions are ignored.
                        if ( version > 0 ) {
                            // 按服务端版本下发更新命令
                            String command = "CMD:version=" + version + ":R@DRM";
                            UpdateCommandExecutor.executeCommand(command,dataId, "HEARTBEAT");
                        } else if ( version == 0 ) {
                            // If the data ID is not cached, cache is null and the resulting
                            // exception is caught below, so only this entry is skipped.
                            LocalValueCache cache = DistributedResourceAttributeHolder.getCaches().get(dataId);
                            
                            DrmValue drmValue = new DrmValue();
                            drmValue.setVersion(0);
                            cache.setDrmValue(drmValue);
                            
                            DrmAck drmAck =new DrmAck();
                            drmAck.setVersion(0);
                            cache.setDrmAck(drmAck);
                        }
                    }else{
                        
                        // With updates blocked, each diff is only logged as a warning and the
                        // local caches stay as they are.
                        DrmLogger.log_monitor.warn("heartbeat allowUpdate is false, update skip, dataId = "+dataId+" version = "+version);
                        
                    }

                } catch (Exception e) {
                    // Catching per entry lets the remaining diffs still be processed after one
                    // fails.
                    DrmLogger.log_monitor.error("Process heartbeat response exception", e);
                }
            }
        } else {
            logContext.setResultCode(LoggerConstants.RESULT_CODE_SUCCESS);
            logContext.setDiffCount(0);
        }
        // 记录返回处理结束时间
        logContext.setEndTimeResponse(System.currentTimeMillis());
    }
}
