/*
 * Subscribes to SOFARouter group information just before the application modules start. It does
 * this unless the "sofarouter" property turns the feature off. The subscriber comes from the Guice
 * injector, and each outcome is written to the SOFA-ROUTER log.
 */
package com.alipay.sofa.rpc.process.listener;

import com.alipay.sofa.rpc.addressing.sofarouter.cfs.SofaRouterGroupSubscriber;
import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.rpc.core.util.ConfigUtil;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;

/**
 * SOFARouter Listener
 *
 */
public class SOFARouterListener implements SofaRuntimeEventListener {

    /**
     * Logger
     */
    private static final Log logger = LogFactory.getLog("SOFA-ROUTER");

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public boolean support(SofaRuntimeEvent event) {
        // Unlike the other listeners, this one reacts to the event before module start and has no
        // multi-deploy check.
        return event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_BEFORE_APPLICATION_MODULE_STARTED;
    }

    @Override
    public void handleEvent(SofaRuntimeEvent event) {
        String appName = event.sofaRuntimeContext.getAppName();

        sofaRouterInitAndSub(appName);

    }

    private void sofaRouterInitAndSub(String appName) {
        SofaRouterGroupSubscriber groupSubscriber = GuiceSingleton.getGuice().getInstance(
                SofaRouterGroupSubscriber.class);
        String sofaRouterSwitch = ConfigUtil.getPropertyConfig("sofarouter", "true");

        // Only the exact string "false" turns the feature off; a missing property defaults to
        // "true", and values such as "FALSE" still subscribe.
        if ("false".equals(sofaRouterSwitch)) {
            logger.il(appName, "SOFARouter is closed!");
            return;
        }

        groupSubscriber.subscribeGroupInfos(appName);
        logger.il(appName, "SOFARouter is started!");
    }

}
