/*
 * Contract for reporting the client's current DRMHealth on demand.
 */
package com.alipay.drm.client;

import com.alipay.drm.client.health.DRMHealth;

public interface DRMHealthIndicator {

	public DRMHealth health();

}
