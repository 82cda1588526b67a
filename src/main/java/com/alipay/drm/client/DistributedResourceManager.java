/*
 * Contract for registering beans as distributed resources, finding or removing them by application
 * name and id, and switching heartbeat and the data URL. The register overloads differ in how much
 * identity they take: the bean alone, an app name, an explicit id and app name, or a full Config.
 */
package com.alipay.drm.client;

import com.alipay.drm.client.api.model.Config;
import com.alipay.drm.client.api.model.DistributedResource;
import com.alipay.drm.client.api.model.DrmValueResult;

import java.util.Collection;

/**
 * 分布式资源管理器
 */
public interface DistributedResourceManager {

	public DistributedResource register(Object bean);

	public DistributedResource register(Object bean, String appName);

	public DistributedResource register(
			Object bean,
			String id,
			String appName);

	public DistributedResource register(
			Object bean,
			Config config);

	public void setDataURL(String dataURL);

	public Collection<DistributedResource> findAllResources();

	public DistributedResource findResourceByAppAndId(
			String appName,
			String id);

	public Collection<DistributedResource> findResourceByApp(String appName);

	public void unregister(
			String appName,
			String id);

	public void unregisterByApp(String appName);

	public void enableHeartbeatModule();

	public void disableHeartbeatModule();

	/**
	 * The data server's current value of a data id ("domain:name=id.attribute,version=3.0@DRM").
	 */
	public DrmValueResult pullDrmValue(String dataId);

	@Deprecated
	public DistributedResource findResourceById(String id);

	@Deprecated
	public void unregister(String id);

	@Deprecated
	public void init();

	@Deprecated
	public void resetAll();
	
	/**
	 * Takes a plain Object, so the compiler does not check that the argument is actually a loader.
	 */
	public void uninstallResource(Object classLoader);
}
