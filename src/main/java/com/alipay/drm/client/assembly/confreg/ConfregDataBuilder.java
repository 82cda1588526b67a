/*
 * Derives the registry keys for attributes and the subscription request for a dataId. Both dataId
 * builders turn the attribute into a JMX ObjectName through ObjectNameBuilder and append "@DRM". A
 * malformed name is logged and rethrown unchecked, and ConfregAssembly.assembly then wraps it with
 * the attribute name.
 */
package com.alipay.drm.client.assembly.confreg;

import com.alipay.config.client.registration.SubscriberRegistration;
import com.alipay.drm.client.api.model.DistributedResourceAttribute;
import com.alipay.drm.client.api.model.DistributedResourceConstant;
import com.alipay.drm.client.api.model.ObjectNameBuilder;
import com.alipay.drm.client.data.ZdrmdataAddressPool;
import com.alipay.drm.client.logger.DrmLogger;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * 根据属性，构建配置注册
 *
 */
public class ConfregDataBuilder implements DistributedResourceConstant {
	/**
	 * 创建一个注册数据id对应的订阅信息
	 *
	 * @param dataId
	 *            订阅者对应的dataId
	 * @return
	 *          订阅者注册信息
     */
	protected SubscriberRegistration buildSubscriberRegistration(String dataId) {
		// The subscriber name is a fixed prefix plus the dataId, so it is unique per dataId, while
		// every registration shares the same group.
		String subscriberName = "SofaDRMSubscriber-" + dataId;
		SubscriberRegistration registration = new SubscriberRegistration(subscriberName, dataId);
		registration.setGroup("SOFA.DRM"); // 注册的分组
		registration.setInstanceId(ZdrmdataAddressPool.getAntcloudInstanceId());
		return registration;
	}

	/**
	 * 根据属性构建dataId
	 *
	 * @param attribute
	 * @return
	 */
	public static String buildDataId(DistributedResourceAttribute attribute){
		ObjectName objectName;
		try {
			objectName = ObjectNameBuilder.build(attribute);

		} catch (MalformedObjectNameException e) {
			DrmLogger.log_boot.error("Build dataId error",e);
			throw new RuntimeException(e);
		}
		// The key is the ObjectName's string form with "@DRM" appended; for example a name d:k=v
		// becomes d:k=v@DRM.
		return objectName.toString() + "@DRM";
	}

	/**
	 * 根据属性构建全局属性的dataId
	 *
	 * @param attribute
	 * @return
     */
	public static String buildGlobalDataId(DistributedResourceAttribute attribute){
		ObjectName objectName;
		try {
			objectName = ObjectNameBuilder.buildGlobal(attribute);
		} catch (MalformedObjectNameException e) {
			DrmLogger.log_boot.error("Build dataId error",e);
			throw new RuntimeException(e);
		}
		// Same format as buildDataId, so the app key and the global key differ only in how
		// ObjectNameBuilder builds the name.
		return objectName.toString() + "@DRM";
	}
}
