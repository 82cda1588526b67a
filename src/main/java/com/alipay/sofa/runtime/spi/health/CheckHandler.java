package com.alipay.sofa.runtime.spi.health;

import com.alipay.sofa.runtime.api.component.AppConfiguration;

/**
 * check handler
 */
public interface CheckHandler {

    /**
     * Stage in which this checker runs. getDefaultIgnore supplies the fallback, and isIgnored
     * decides per configuration.
     */
    String getStage();

    boolean getDefaultIgnore();

    /**
     * Check the application in the stage which is declared by the checker.
     * The details of the checking progress should be saved to the result.
     * The checker should not throw any exception, otherwise may break the health check progress.
     */
    void check(HealthCheckContext result);

    /**
     * Check whether ignored this checker
     */
    boolean isIgnored(AppConfiguration configuration);
}
