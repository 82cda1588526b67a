/*
 * Receives server lists pushed by AntVip and sends them through the same ZdrmdataAddressPool
 * handler as the initial query, writing the result to the monitor log.
 */
package com.alipay.drm.client.antcloud;

import com.alipay.drm.client.data.ZdrmdataAddressPool;
import com.alipay.drm.client.logger.DrmLogger;
import com.antcloud.antvip.client.AntVipListener;
import com.antcloud.antvip.client.RealServer;

import java.util.List;

public class ZdrmdataAntVipListener implements AntVipListener {
    @Override
    public void onChanged(List<RealServer> realServers) {
        StringBuilder sb = new StringBuilder("Receive zdrmdata url pool from antvip:\n");
        ZdrmdataAddressPool.handleCloudServerList(realServers, sb);
        DrmLogger.log_monitor.info(sb);
    }
}
