/*
 * Holds one process-wide DistributedResourceManager behind synchronized static accessors;
 * getInstance creates the default implementation lazily, and setInstance replaces it, where null
 * forces re-creation on the next get.
 */
package com.alipay.sofa.service.api.drm;

import com.alipay.sofa.service.drm.DistributedResourceManagerImpl;
import com.alipay.sofa.service.spi.drm.DistributedResourceManager;

@Deprecated
public class DRMClient {

	static DistributedResourceManager instance = null;

	public static synchronized DistributedResourceManager getInstance() {
		if (instance == null) {
			instance = new DistributedResourceManagerImpl();
		}

		return instance;
	}

	public static synchronized void setInstance(DistributedResourceManager ins) {
		instance = ins;
	}
}
