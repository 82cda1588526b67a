/*
 * Starts the gRPC provider server after the application has started, unless multi-deploy mode is
 * on. On the start event, the handler takes the application name from the runtime context and
 * looks up the server stored under the key "GRPC" in a Guice-bound map of provider servers. It
 * gives that server the application name if it has none, then starts it if it is not already
 * running.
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

/**
 * 应用启动后启动 GRPC ProviderServer
 */
public class GrpcProviderServerStartListener implements SofaRuntimeEventListener {

    protected static final Log LOGGER = LogFactory.getLog(GrpcProviderServerStartListener.class);

    @Override
    public boolean support(SofaRuntimeEvent event) {
        // Returns true only for the application-started event when multi-deploy is off; any other
        // event or mode is declined.
        return event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED &&
                !MultiDeployUtil.isMultiDeploy();
    }

    @Override
    public void handleEvent(SofaRuntimeEvent event) {
        doHandleEvent(event.sofaRuntimeContext.getAppName());
    }

    /**
     * The anonymous TypeLiteral subclass keeps the full Map<String, ProviderServer> type at
     * runtime, so Guice can find that exact parameterized binding.
     */
    @SuppressWarnings("unchecked")
    protected void doHandleEvent(String appName) {
        // 启动
        Map<String, ProviderServer> providerServers = GuiceSingleton.getGuice()
                .getInstance(Key.get(new TypeLiteral<Map<String, ProviderServer>>() {
                }));
        // If no gRPC server is bound, there is nothing to start and the method returns quietly.
        ProviderServer grpcProviderServer = providerServers.get("GRPC");
        if (grpcProviderServer == null) {
            return;
        }

        // A name already set on the server is kept; the event's name only fills an empty one.
        if (Strings.isNullOrEmpty(grpcProviderServer.getAppName()) && !Strings.isNullOrEmpty(appName)) {
            grpcProviderServer.setAppName(appName);
        }

        if (!grpcProviderServer.isStarted()) {
            try {
                grpcProviderServer.startServer();
            } catch (Exception e) {
                // A start failure is logged with the local bind IP and the gRPC port configured
                // for the server's app, and is not rethrown, so handleEvent returns normally.
                LOGGER.e(appName, e, "05001", NetworkAddressUtil.getLocalBindIP(),
                        "" + ConfigUtil.getGrpcServerPort(grpcProviderServer.getAppName()));
            }
        }
    }

    @Override
    public int getOrder() {
        return 1000;
    }

}
