/*
 * Holds process-wide singletons for the resource manager and its health indicator; each is created
 * lazily on its first get while holding the class lock.
 */
package com.alipay.drm.client;

import com.alipay.drm.client.health.DefaultDRMHealthIndicator;
import com.alipay.drm.client.manager.DistributedResourceManagerImpl;

/**
 * 分布式资源管理器客户端
 * 
 */
public class DRMClient {

	static DistributedResourceManager instance;
	static DRMHealthIndicator         healthIndicator;

	public static synchronized DistributedResourceManager getInstance() {
		if (instance == null) {
			instance = new DistributedResourceManagerImpl();
		}

		return instance;
	}

	/**
	 * Replaces the shared manager for later getInstance calls; passing null makes the next
	 * getInstance build a fresh DistributedResourceManagerImpl.
	 */
	public static synchronized void setInstance(DistributedResourceManager ins) {
		DRMClient.instance = ins;
	}

	public static synchronized DRMHealthIndicator getHealthIndicator() {
		if (healthIndicator == null) {
			healthIndicator = new DefaultDRMHealthIndicator();
		}

		return healthIndicator;
	}

}
