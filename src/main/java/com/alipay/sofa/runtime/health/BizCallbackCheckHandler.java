/*
 * Runs the health callbacks registered for the checked application under the biz-callback stage
 * and records one message per callback in the shared context. A callback that reports unhealthy or
 * throws marks the whole context as failed. The loop still continues, so every callback gets a
 * message.
 */
package com.alipay.sofa.runtime.health;

import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.alipay.sofa.runtime.api.healthcheck.HealthCheckCallback;
import com.alipay.sofa.runtime.api.healthcheck.Result;
import com.alipay.sofa.runtime.spi.health.CheckHandler;
import com.alipay.sofa.runtime.spi.health.HealthCheckContext;

import java.util.List;

public class BizCallbackCheckHandler implements CheckHandler {

    @Override
    public String getStage() {
        return "biz-callback";
    }

    @Override
    public boolean getDefaultIgnore() {
        return false;
    }

    @Override
    public void check(HealthCheckContext context) {
        List<HealthCheckCallback> healthCheckCallbacks = HealthCheckCallbackManager
            .getHealthCallbacks(context.getAppName());
        // A null list, returned for an empty app name or one with no registrations, or an empty
        // list adds nothing to the context.
        if (healthCheckCallbacks != null && healthCheckCallbacks.size() > 0) {
            for (HealthCheckCallback callback : healthCheckCallbacks) {
                String id = callback.getId();
                try {
                    Result result = callback.isHealthy();
                    if (!result.isHealthy()) {
                        context.setPassed(false);
                        context.appendMsg(getStage(), id, false, result.getFailMsg());
                    } else {
                        context.appendMsg(getStage(), id);
                    }
                } catch (Throwable t) {
                    context.setPassed(false);
                    context.appendMsg(getStage(), id, false, t.getMessage());
                }
            }
        }
    }

    @Override
    public boolean isIgnored(AppConfiguration configuration) {
        String skipAll = configuration.getPropertyValue("sofa_runtime_skip_all_health_check");
        String skipCallback = configuration.getPropertyValue("sofa_runtime_skip_callback_health_check");
        // Either property set to true in any letter case skips this handler; a missing property
        // reads as null and does not skip it.
        return "true".equalsIgnoreCase(skipAll) || "true".equalsIgnoreCase(skipCallback);
    }
}
