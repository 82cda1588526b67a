/*
 * Starts the provider server bound under the key "DEFAULT" once the application has started,
 * unless multi-deploy mode is on. It follows the same path as the gRPC listener: it gets the
 * server from a Guice-bound map and fills in a missing application name. It starts the server only
 * if it is not already running, and logs any start failure instead of rethrowing it.
 */
package com.alipay.sofa.rpc.process.listener;

import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.rpc.core.util.ConfigUtil;
import com.alipay.sofa.rpc.core.util.NetworkAddressUtil;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.log.MultiDeployUtil;
import com.alipay.sofa.rpc.remoting.spi.ProviderServer;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.google.common.base.Strings;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.Map;

public class ProviderServerStartListener implements SofaRuntimeEventListener {
    protected static final Log LOGGER = LogFactory.getLog(ProviderServerStartListener.class);

    @Override
    public boolean support(SofaRuntimeEvent event) {
        return event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED &&
                !MultiDeployUtil.isMultiDeploy();
    }

    @Override
    public void handleEvent(SofaRuntimeEvent event) {
        doHandleEvent(event.sofaRuntimeContext.getAppName());
    }

    /**
     * Resolves the whole server map through a TypeLiteral, because a plain Class cannot express
     * its generic type, and then picks the "DEFAULT" entry.
     */
    @SuppressWarnings("unchecked")
    protected void doHandleEvent(String appName) {
        // 启动
        Map<String, ProviderServer> providerServers = GuiceSingleton.getGuice()
                .getInstance(Key.get(new TypeLiteral<Map<String, ProviderServer>>() {
                }));

        ProviderServer providerServer = providerServers.get("DEFAULT");

        // No default server bound means no work, with no log entry.
        if (providerServer == null) {
            return;
        }

        if (Strings.isNullOrEmpty(providerServer.getAppName()) && !Strings.isNullOrEmpty(appName)) {
            providerServer.setAppName(appName);
        }
        // The isStarted check keeps a server that is already running from being started a second
        // time.
        if (!providerServer.isStarted()) {
            try {
                providerServer.startServer();
            } catch (Exception e) {
                // The error entry carries the local bind IP and the port from getTRServerPort for
                // the server's app name. The exception stays inside this method.
                LOGGER.e(appName, e, "02409", NetworkAddressUtil.getLocalBindIP(),
                        "" + ConfigUtil.getTRServerPort(providerServer.getAppName()));
            }
        }
    }

    @Override
    public int getOrder() {
        return 1000;
    }
}
