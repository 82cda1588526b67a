/*
 * After the application starts, and outside multi-deploy mode, this subscribes to a proxy address
 * list in the registry and later publishes this host's local IP under the same data id. The data
 * id is built from the application name, plus an optional unique id read from app properties. The
 * subscription callback stores each received address list in RPCTransmitManager and logs it. A
 * delayed task on a shared static scheduler does the publish after the delay given by
 * RPCTransmitManager.
 */
package com.alipay.sofa.rpc.process.listener;

import com.alipay.remoting.NamedThreadFactory;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.rpc.core.runtime.SofaRuntimeAdapter;
import com.alipay.sofa.rpc.core.transmit.RPCTransmitManager;
import com.alipay.sofa.rpc.core.util.NetworkAddressUtil;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.log.MultiDeploy2Util;
import com.alipay.sofa.rpc.log.MultiDeployUtil;
import com.alipay.sofa.rpc.registry.spi.RegistryService;
import com.alipay.sofa.rpc.registry.spi.SubscribeCallback;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 初始化代理地址 start
 */
public class RPCTransmitInitListener implements SofaRuntimeEventListener {

    private static final Log                  LOGGER                    = LogFactory.getLog(RPCTransmitInitListener.class);
    private static final String               TRANSMIT_ID               = "SOFA_PRC_TRANSMIT_";
    private static final String               TRANSMIT_GROUP            = "SOFA";
    /**
     * A single-thread scheduler shared by every instance and every call, so all delayed publishes
     * run one after another on it.
     */
    private static final ScheduledThreadPoolExecutor THREAD_SCHEDULED_EXECUTOR = new ScheduledThreadPoolExecutor(1,
                                                                                   new NamedThreadFactory(
                                                                                       "TRANSMIT-PS",
                                                                                       true));

    @Override
    public boolean support(SofaRuntimeEvent event) {
        return event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED
               && !MultiDeployUtil.isMultiDeploy();
    }

    @Override
    public void handleEvent(SofaRuntimeEvent event) {
        String appName = event.sofaRuntimeContext.getAppName();
        doHandleEvent(appName);
    }

    /**
     * An empty application name skips both the subscription and the publish, and only logs an
     * error, because the data id depends on the name.
     */
    protected void doHandleEvent(final String appName) {
        final RegistryService registryService = GuiceSingleton.getGuice()
            .getInstance(RegistryService.class);

        // 注册订阅事件
        if (!Strings.isNullOrEmpty(appName)) {
            RPCTransmitManager.setTimePoint(appName, System.currentTimeMillis());
            String proxyUrl = SofaRuntimeAdapter.getAppProperty(appName, "core_proxy_url",
                "rpc_transmit_url", null);

            // 设置uniqueId到dataId串拼接
            String uniqueId = RPCTransmitManager.parse(appName, proxyUrl);
            String uniqueIdValue = "";
            if (!Strings.isNullOrEmpty(uniqueId)) {
                uniqueIdValue = SofaRuntimeAdapter.getAppProperty(appName, uniqueId,
                    "");
            }
            LOGGER.il(appName, "00101");

            // 拼接代理id
            String csDataId = TRANSMIT_ID + appName.toUpperCase();
            if (!Strings.isNullOrEmpty(uniqueIdValue)) {
                csDataId += "_" + uniqueIdValue.toUpperCase();
            }

            // 延时发布的时间
            long during = RPCTransmitManager.fetchDuring(appName);
            final String finalCsDataId = csDataId;
            // The two callback paths exclude each other. When this host is a non-master in
            // multi-deploy-2 mode, only handleMultiDeploy2Data stores data. In every other case,
            // only handleData does.
            SubscribeCallback callback = new SubscribeCallback() {
                @Override
                public void handleData(String dataId, List<String> urls) {
                    if (isNotMasterInCloud2()) return;
                    handleTransmitData(appName, dataId, urls);
                }

                @Override
                public void handleMultiDeploy2Data(String dataId, List<String> dataList) {
                    if (!isNotMasterInCloud2()) return;
                    handleTransmitData(appName, dataId, dataList);
                }

                @Override
                public String getAppName() {
                    return appName;
                }
            };
            registryService.subscribe(appName, finalCsDataId, callback, TRANSMIT_GROUP);

            // 启动延时任务
            THREAD_SCHEDULED_EXECUTOR.setKeepAliveTime(5, TimeUnit.MINUTES);
            THREAD_SCHEDULED_EXECUTOR.allowCoreThreadTimeOut(true);
            THREAD_SCHEDULED_EXECUTOR.schedule(new Runnable() {
                @Override
                public void run() {
                    ServiceMetadata serviceMetadata = new ServiceMetadata();
                    serviceMetadata.setAppName(appName);
                    serviceMetadata.addProperty("group", TRANSMIT_GROUP);
                    // Publishes this host's local IP under the same data id and group that were
                    // subscribed above.
                    registryService.publish(finalCsDataId, NetworkAddressUtil.getLocalIP(),
                        serviceMetadata);
                }
            }, during, TimeUnit.MILLISECONDS);

        } else {
            LOGGER.e(appName, "02308");
        }

    }

    /**
     * Copies the incoming list before storing it, then reads the stored list back to log each
     * address on its own line.
     */
    private void handleTransmitData(String appName, String dataId, List<String> dataList) {
        List<String> newDataList = new ArrayList<String>(dataList);
        RPCTransmitManager.setAvailableProxyAddresses(appName, newDataList);
        StringBuilder sb = new StringBuilder();
        if (null != RPCTransmitManager.getAvailableProxyAddresses(appName)) {
            for (String url : RPCTransmitManager.getAvailableProxyAddresses(appName)) {
                sb.append("  >>> ").append(url).append("\n");
            }
        }
        LOGGER.il(appName, "00102", dataId, sb.toString());
    }

    /**
     * 如果是多地域模式，且它的机器不是master则需要订阅
     */
    private boolean isNotMasterInCloud2() {
        // True only when multi-deploy-2 mode is on and this system is not the master.
        return MultiDeploy2Util.isMultiDeploy2() && !MultiDeploy2Util.isMasterSystem();
    }

    @Override
    public int getOrder() {
        return 0;
    }
}
