/*
 * Instances come only from up() or down() followed by build. The builder collects details in a
 * LinkedHashMap, so they keep insertion order.
 */
package com.alipay.drm.client.health;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The client's health: UP or DOWN, with named details.
 */
public class DRMHealth {

    private final String              status;

    private final Map<String, String> details;

    /**
     * Private, so only Builder.build creates instances.
     */
    private DRMHealth(String status, Map<String, String> details) {
        this.status = status;
        this.details = details;
    }

    public static Builder up() {
        return new Builder("UP");
    }

    public static Builder down() {
        return new Builder("DOWN");
    }

    public String getStatus() {
        return status;
    }

    public Map<String, String> getDetails() {
        return details;
    }

    @Override
    public String toString() {
        // Example: UP with detail a=b prints "UP {a=b}".
        return status + " " + details;
    }

    public static class Builder {

        private final String              status;

        private final Map<String, String> details = new LinkedHashMap<String, String>();

        private Builder(String status) {
            this.status = status;
        }

        public Builder withDetail(String key, String value) {
            // A repeated key replaces the value but keeps its first position.
            details.put(key, value);
            return this;
        }

        public DRMHealth build() {
            return new DRMHealth(status, details);
        }
    }
}
