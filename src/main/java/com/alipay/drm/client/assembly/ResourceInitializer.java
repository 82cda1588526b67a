/*
 * Loads each attribute's starting value at boot and applies it according to the attribute's
 * dependency level. initAttribute resolves the dataId and fetches the value once per dataId
 * through initForDataId, which fills the shared holder cache. It then hands that value to
 * initForAttribute, and repeats both steps for the global dataId when a global scope is set.
 * initForAttribute only acknowledges the version, applies the value now, defers it on a timer, or
 * throws to fail startup; doUpdate applies the string and then acknowledges the version.
 */
package com.alipay.drm.client.assembly;

import com.alipay.drm.client.api.model.DependencyLevel;
import com.alipay.drm.client.api.model.DistributedResourceAttribute;
import com.alipay.drm.client.assembly.confreg.ConfregDataBuilder;
import com.alipay.drm.client.data.RemoteResourceDataLoader;
import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.update.ResourceAttributeUpdater;
import com.alipay.drm.client.update.UpdateAckExecutor;
import com.alipay.drm.client.util.ConfigUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

/**
 * 提供属性初始更新能力，属性可能较多，更新时需要使用异步的方式执行
 *
 */
public class ResourceInitializer {
	
	/**
	 * Volatile so the double-checked locking in getInstance never publishes a partly built
	 * instance.
	 */
	private volatile static ResourceInitializer instance;
	
	/**
	 * One Timer thread runs every deferred doUpdate in turn, so a slow update delays the updates
	 * queued behind it.
	 */
	private Timer timer = new Timer();
	
	private ResourceInitializer() {
    }
	
	public static ResourceInitializer getInstance() {
		if (null == instance) {
			synchronized (ResourceInitializer.class) {
				if (null == instance) {
					instance = new ResourceInitializer();
				}
			}
		}
		return instance;
	}
	
	/* 属性初始化入口 */
	public void initAttribute(final DistributedResourceAttribute attribute) {
		String dataId = ConfregDataBuilder.buildDataId(attribute);
		if(DrmLogger.log_boot.isInfoEnabled()){
			DrmLogger.log_boot.info("Subscribe attribute["+dataId+"]");
		}
		DrmValue appValue = initForDataId(dataId);
		initForAttribute(appValue, dataId, attribute); /* 每个属性获取一次初始数据 */
		
		String globalDataId = null;
		if(StringUtils.isNotBlank(attribute.getGlobalScope())){
			globalDataId = ConfregDataBuilder.buildGlobalDataId(attribute);
			DrmValue globalValue = initForDataId(globalDataId);
			initForAttribute(globalValue, globalDataId, attribute); /* 对于全局属性(开关)，每个属性也获取一次初始数据 */
		}
	}
	
	/**
	 * 初始化指定的DataId
	 *
	 * @param dataId
     */
	public synchronized DrmValue initForDataId(String dataId) {
		// Synchronized so two attributes sharing a dataId neither both create a cache nor both
		// call the remote loader.
		LocalValueCache cache = DistributedResourceAttributeHolder.getCaches().get(dataId);
		if (cache == null) {
			cache = new LocalValueCache();
			cache.setDataId(dataId);
			DistributedResourceAttributeHolder.getCaches().put(dataId, cache);
		}
		
		// A remote load happens only while the stored version is negative. Later attributes on the
		// same dataId therefore reuse the stored value, and a failed load, which leaves the
		// version negative, is retried on the next call.
		if (cache.getDrmValue().getVersion() < 0) { /* 获取远程初始数据 */
			Map<String, String> params = new HashMap<String, String>();
			params.put("dataId", dataId);
			params.put("version", "-1");
			DrmValue drmValue = RemoteResourceDataLoader.loadDrmValue(params);
			cache.setDrmValue(drmValue);
		}
		
		return cache.getDrmValue();
	}
	
	/**
	 * 为指定属性初始化属性值，用于拉取当前最新数据进行初始化属性数据
	 * 
	 * @param drmValue 最新的属性值
	 * @param dataId 属性对应的dataId
	 * @param attribute 指定的属性
	 */
	public void initForAttribute(final DrmValue drmValue, final String dataId, final DistributedResourceAttribute attribute) {
		// Below ASYNC no boot value is applied at all; only the fetched version, possibly -1, is
		// recorded as acknowledged.
		if (attribute.getDependency() < DependencyLevel.ASYNC) { /* dependency小于50时，不会有初始化的通知 */
			UpdateAckExecutor.updateDrmAckVersion(dataId, drmValue.getVersion());
			return;
		}
		
		String app = attribute.getResource().getApp();
		String attributeName = attribute.getAttrName();
		// A negative version means the query failed. The failure is logged, and only STRONG or
		// above aborts startup; weaker levels continue with no value applied and no ack recorded.
		if (drmValue.getVersion() < 0) {
			String msg = "Query inital drm value failed! app = " + app + ", attribute = " + attributeName;
			DrmLogger.log_boot.error(msg);
			if (attribute.getDependency() >= DependencyLevel.STRONG) {
				/* 如果当前是强依赖的话，抛出异常，标识当前应用启动失败 */
				throw new RuntimeException(msg);
			}
		} else if (drmValue.getVersion() == 0) { /* 代表详细数据为空，因为在首次初始化时，版本号>0表示应该有对应的值 */
			// At EAGER or above an empty value aborts startup; below it, version 0 is acknowledged
			// and only logged.
			if (attribute.getDependency() >= DependencyLevel.EAGER) { /* 代表属性一定要有初始值，但数据却为空 */
				String msg = "Inital drm value expected, but was empty! app = " + app + ", attribute = " + attributeName;
				DrmLogger.log_boot.error(msg);
				throw new RuntimeException(msg);
			} else {
				UpdateAckExecutor.updateDrmAckVersion(dataId, drmValue.getVersion());
				String msg = "Query inital drm value was empty. app = " + app + ", attribute = " + attributeName; /* 标识着读取远程数据为空 */
				DrmLogger.log_boot.info(msg);
			}
		} else {
			// At WEAK or above the value is applied on the calling thread before initAttribute
			// returns. Otherwise it is scheduled after ConfigUtil.getLazyInitTime() on the shared
			// timer, and the caller continues without the value.
			if (attribute.getDependency() >= DependencyLevel.WEAK) { /* 代表关键属性(强相关)，需要快速完成初始化 */
				doUpdate(drmValue,dataId,attribute);
			} else {
				/* 延迟初始化 */
				timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                    	doUpdate(drmValue,dataId,attribute);
                    }
                }, ConfigUtil.getLazyInitTime());
			}
		}
	}
	
	public void doUpdate(final DrmValue drmValue, final String dataId, final DistributedResourceAttribute attribute){
		int version = drmValue.getVersion();
		ResourceAttributeUpdater.updateStringValueForAttribute(drmValue.getStringValue(), dataId,
				attribute, "BOOT");
		// The ack is recorded only after updateStringValueForAttribute returns. If that call
		// throws, no ack is recorded and the success log is skipped.
		UpdateAckExecutor.updateDrmAckVersion(dataId, version); /* 当初始化成功后，反馈版本号 */
		String msg = "Initialize drm value success. app = " + attribute.getResource().getApp() + ", attribute = " + attribute.getAttrName();
		DrmLogger.log_boot.info(msg);
	}
}
