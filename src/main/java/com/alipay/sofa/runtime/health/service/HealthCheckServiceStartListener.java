/*
 * When the application-started event arrives, reads the sofa_runtime_health_check_port property
 * and starts the HTTP health check server on that port. If the property is absent, empty or not a
 * number, the service's default port is used instead.
 */
package com.alipay.sofa.runtime.health.service;

import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * SofaRuntime inited listener
 */
public class HealthCheckServiceStartListener implements SofaRuntimeEventListener {

    private static final Logger LOGGER             = LoggerFactory
                                                       .getLogger(HealthCheckServiceStartListener.class);

    /**
     * Each listener instance owns its own service, whose start takes effect only once.
     */
    private HealthCheckService  httpService        = new HttpHealthCheckService();

    @Override
    public boolean support(SofaRuntimeEvent event) {
        return event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED;
    }

    @Override
    public void handleEvent(SofaRuntimeEvent event) {
        // 读取健康检查端口配置
        String port = event.sofaRuntimeContext.getAppConfiguration()
            .getPropertyValue("sofa_runtime_health_check_port");
        Integer portInt = null;
        if (port != null && port.length() > 0) {
            try {
                // Integer.decode also accepts hex and leading-zero octal forms, e.g. 0x2710 gives
                // 10000. An unparsable value is logged, and the default port is used instead.
                portInt = Integer.decode(port);
            } catch (NumberFormatException e) {
                LOGGER.error("Invalid health check port, must be a number.", e);
            }
        }
        // 启动http检查服务，使用单独的端口进行监听
        if (portInt == null) {
            // 未配置端口时使用默认端口
            httpService.startDefault();
        } else {
            httpService.start(portInt);
        }
    }

    public int getOrder() {
        return 0;
    }
}
