/*
 * Records one component's health, filled in through setters after construction and read back only
 * through toString.
 */
package com.alipay.sofa.runtime.spi.health;

/**
 * Health of a component.
 */
public class HealthResult {

    private String  componentName;

    /**
     * Left unset, healthy stays false.
     */
    private boolean healthy;

    private String  healthReport;

    public HealthResult(String componentName) {
        this.componentName = componentName;
    }

    public void setHealthy(boolean healthy) {
        this.healthy = healthy;
    }

    public void setHealthReport(String healthReport) {
        this.healthReport = healthReport;
    }

    @Override
    public String toString() {
        // Name svc, healthy true and no report gives svc:true; with report timeout it gives
        // svc:true:timeout.
        return componentName + ":" + healthy + (healthReport == null ? "" : ":" + healthReport);
    }
}
