/*
 * Owns the registry subscribers, keyed by dataId. Each registration gets an observer that forwards
 * the first pushed item, as an update command tagged CONFREG, to UpdateCommandExecutor. The
 * subscribers map is handed to MetricsUtil at construction, so metrics read the same live map.
 */
package com.alipay.drm.client.assembly.confreg;

import com.alipay.config.client.Subscriber;
import com.alipay.config.client.SubscriberDataObserver;
import com.alipay.config.client.SubscriberRegistrar;
import com.alipay.config.client.registration.SubscriberRegistration;
import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.update.UpdateCommandExecutor;
import com.alipay.drm.client.util.MetricsUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 订阅
 *
 */
public class ConfregClient {

	/**
	 * 缓存信息
	 */
	protected Map<String, Subscriber> subscribers = new ConcurrentHashMap<String, Subscriber>();
	
	public ConfregClient() {
		MetricsUtil.registerConfregSubscriber(subscribers);
	}
	
	public void registerDataSubscriber(SubscriberRegistration registration) {
		Subscriber subscriber = SubscriberRegistrar.register(registration);
		subscriber.setDataObserver(new SubscriberDataObserver() {
			@Override
			public void handleData(String dataId, List<Object> datas) {
				try {
					/* 当配置推送，但对应的值为空时，只记录日志 */
					if (null != datas && datas.size() > 0) {
						// Only element 0 is used and it is cast to String; any further elements
						// are ignored.
						String originalCommand = (String) datas.get(0);
						DrmLogger.log_monitor.info("Receive update command  from configserver, command = " + originalCommand + ", dataId = " + dataId);
						UpdateCommandExecutor.executeCommand(originalCommand, dataId, "CONFREG");
					} else {
						if(DrmLogger.log_monitor.isInfoEnabled()){
							DrmLogger.log_monitor.info("Ignore empty command from configserver, dataId = " + dataId);
						}
					}
				} catch (Throwable t) {
					String msg = "Update drm attribute exception, dataId: "+dataId;
					DrmLogger.log_monitor.error(msg, t);
					// Rethrows after logging, so the exception propagates to whatever invoked
					// handleData instead of ending here.
					throw new RuntimeException(msg, t);
				}
			}
		});
		// The subscriber is stored only after its observer is set. An existing entry under the
		// same dataId would be replaced without being unregistered, so callers check
		// containsDataId first.
		subscribers.put(registration.getDataId(), subscriber);
	}
	
	/* 判断是否包含 */
	public boolean containsDataId(String dataId){
		return subscribers.containsKey(dataId);
	}
	
	/* 注销一个SubscriberRegistration */
	public void unregisterSubscriber(String dataId){
		// Removing before unregistering makes a repeated call find null and do nothing.
		Subscriber sub = subscribers.remove(dataId); /* 从本地移除 */
		if (sub != null){
			SubscriberRegistrar.unRegister(sub);
		}
	}
}
