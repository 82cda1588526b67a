/*
 * Fetches the zdrmdata server list from AntVip for this cloud instance and loads it into
 * ZdrmdataAddressPool. The listener is added before the first query, so later pushed lists take
 * the same pool handler through ZdrmdataAntVipListener. Empty results and exceptions are only
 * logged, and the method returns normally either way.
 */
package com.alipay.drm.client.antcloud;

import com.alipay.drm.client.data.ZdrmdataAddressPool;
import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.remoting.client.ClientManager;
import com.antcloud.antvip.client.AntVipCommonClient;
import com.antcloud.antvip.client.AntVipInstanceInfo;
import com.antcloud.antvip.client.RealServer;

import java.util.List;

public class CloudInit {

    public void subscribeAddressFromAntVip() {
        AntVipCommonClient client = AntVipCommonClient.getInstance();

        AntVipInstanceInfo instanceInfo = new AntVipInstanceInfo();

        instanceInfo.setInstanceId(ZdrmdataAddressPool.getAntcloudInstanceId());

        instanceInfo.setProduct("DDCS_CLOUD");
        ZdrmdataAntVipListener zdrmdataAntVipListener = new ZdrmdataAntVipListener();
        client.addListener(instanceInfo, zdrmdataAntVipListener);

        List<RealServer> realServerList = null;

        try {
            realServerList = client.getRealServers(instanceInfo);

            // A null or empty list returns before the pool is touched, so any addresses the pool
            // already holds are kept.
            if (realServerList == null || realServerList.isEmpty()) {
                DrmLogger.log_boot.error("Query zdrmdata address empty");
                return;
            }

            StringBuilder sb = new StringBuilder("Query zdrmdata url pool from antvip:\n");

            ZdrmdataAddressPool.handleCloudServerList(realServerList, sb);

            DrmLogger.log_boot.info(sb);

            //如果zdrmdata不存活，将服务端标记为不可用
            if (!ClientManager.getInstance().checkAlive()) {
                // Only the dead case writes the flag here; a live check leaves the pool's
                // availability as it already was.
                ZdrmdataAddressPool.setServerAvailable(false);
            }
        } catch (Exception e) {
            DrmLogger.log_boot.error("Query zdrmdata address exception from antvip", e);
            return;
        }

    }
}
