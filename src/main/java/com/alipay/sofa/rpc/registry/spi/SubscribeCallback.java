package com.alipay.sofa.rpc.registry.spi;

import com.alipay.sofa.rpc.core.registry.RpcRegistryCallback;

import java.util.List;
import java.util.Map;

/**
 * Receives what a registry pushes for a subscribed data id. Only handleData must be written; the
 * other pushes are ignored unless overridden.
 */
public abstract class SubscribeCallback implements RpcRegistryCallback {

    /**
     * The data now published under the data id, all of it.
     */
    public abstract void handleData(String dataId, List<String> data);

    /**
     * The data by zone.
     */
    public void handleMultiData(String dataId, Map<String, List<String>> zoneData) {
    }

    public void handleMultiDeploy2Data(String dataId, List<String> data) {
    }

    public void handleMultiDeploy2MultiData(String dataId, Map<String, List<String>> zoneData) {
    }

    /**
     * Called instead of a registration when the data id is subscribed already.
     */
    public void subscribeRepeatNotify() {
    }

    public String getAppName() {
        return null;
    }
}
