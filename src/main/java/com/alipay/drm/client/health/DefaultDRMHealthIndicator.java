/*
 * Reports DRM client health from the server list in ZdrmdataAddressPool, calling its init() on
 * every check before reading the list. It returns down with a hint when the list is empty, and up
 * with every listed server otherwise.
 */
package com.alipay.drm.client.health;

import com.alipay.drm.client.DRMHealthIndicator;
import com.alipay.drm.client.data.ZdrmdataAddressPool;
import com.alipay.drm.client.util.SimpleJoiner;

import java.util.List;

public class DefaultDRMHealthIndicator implements DRMHealthIndicator {

    private static final SimpleJoiner JOINER = SimpleJoiner.on(",");

    /**
     * 1.返回健康检查结果
     * 2.主要进行服务链接检测，检测DRMClient与DRM服务的链接状态。
     * 3.通过 ZdrmdataAddressPool.isAntCloud() 区分antvip或confreg方式的提示信息。
     */
    @Override
    public DRMHealth health() {

        ZdrmdataAddressPool.init();

        List<String> drmServers = ZdrmdataAddressPool.getServerAddressPool();
        // A null list and an empty list are both reported as down, and the hint text depends only
        // on isAntCloud().
        if (drmServers == null || drmServers.size() == 0) {
            String tips;
            if (ZdrmdataAddressPool.isAntCloud()) {
                tips = " Unavailable ddcs servers, please check the AntVip service address and see drm-boot.log for more detailed logs.";
            } else {
                tips = " Unavailable drm servers, please check the Confreg service address and see drm-boot.log for more detailed logs.";
            }
            return DRMHealth.down().withDetail("Cause by ", tips).build();
        }
        // The detail value is a leading space followed by the servers joined by commas, for
        // example " a,b".
        return DRMHealth.up().withDetail("zdrmdata servers ", " " + JOINER.join(drmServers)).build();
    }
}
