/*
 * Keeps one LocalValueCache per dataId in a static map and creates it lazily on the first write
 * for that id. Every getter returns null, or false for valueInited, for an id nothing has written
 * yet. ResourceInitializer also creates and inserts caches directly through getCaches, outside the
 * lock, so a cache can exist that was never touched by putAttribute or setDrmAck.
 */
package com.alipay.drm.client.assembly;

import com.alipay.drm.client.api.model.DistributedResourceAttribute;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Static registry of per-dataId caches. putAttribute, setDrmAck and the two remove methods
 * serialize on one lock, while reads and clear do not take it.
 */
public class DistributedResourceAttributeHolder {
	
	private static final Map<String,LocalValueCache> caches = new ConcurrentHashMap<String, LocalValueCache>();
	
	private static final Lock lock = new ReentrantLock();
	
	public static List<DistributedResourceAttribute> getAttributeByDataId(String dataId) {
		LocalValueCache cache = caches.get(dataId);
		return cache == null ? null : cache.getAttributeList();
    }
	
	public static boolean valueInited(String dataId){
		LocalValueCache cache = caches.get(dataId);
		if(cache==null){
			return false;
		}
		// DrmValue starts at version -1, so a fresh cache reports false until a value with version
		// 0 or more is stored. Version 0, meaning the remote data was empty, still counts as
		// initialized.
		return cache.getDrmValue().getVersion() >= 0;
	}
	
	public static DrmAck getDrmAck(String dataId){
		LocalValueCache localValueCache = caches.get(dataId);
		if(localValueCache==null){
			return null;
		}else{
			return localValueCache.getDrmAck();
		}
	}
	
	public static DrmValue getDrmValue(String dataId){
		LocalValueCache localValueCache = caches.get(dataId);
		if(localValueCache==null){
			return null;
		}else{
			return localValueCache.getDrmValue();
		}
	}
	
	/**
	 * Creates the cache if needed, so an acknowledgement can be recorded before any attribute is
	 * attached to that dataId.
	 */
	public static void setDrmAck(String dataId, DrmAck drmAck){
		lock.lock();
		try{
			LocalValueCache localValueCache = caches.get(dataId);
			if(null==localValueCache){
				localValueCache = new LocalValueCache();
				localValueCache.setDataId(dataId);
				
				caches.put(dataId, localValueCache);
			}
			localValueCache.setDrmAck(drmAck);
		}finally{
			lock.unlock();
		}
	}
	
	/* 向指定dataid中添加一个属性 */
	public static void putAttribute(String dataId,DistributedResourceAttribute attribute) {
		lock.lock();
		try{
			LocalValueCache cache = caches.get(dataId);
			if(cache==null){
				cache = new LocalValueCache();
				cache.setDataId(dataId);
				
				caches.put(dataId, cache);
			}
			cache.addAttribute(attribute);
		}finally{
			lock.unlock();
		}
    }

	/* 删除指定dataid表示的属性 */
    public static void removeAttribute(String dataId) {
    	lock.lock();
		try{
			// Drops the whole cache for the id, including its value, its ack and every attribute,
			// not just one entry.
			caches.remove(dataId);
		}finally{
			lock.unlock();
		}
    }
    
    public static void removeGlobalAttribute(String dataId, DistributedResourceAttribute attribute) {
    	lock.lock();
		try{
			LocalValueCache cache = caches.get(dataId);
			if(null!=cache){
				cache.removeAttribute(attribute);
				
				// The cache is dropped once its last attribute is gone. ConfregAssembly.unregister
				// relies on this, treating a missing cache as no remaining user of a global
				// dataId.
				if(null==cache.getAttributeList() || cache.getAttributeList().size()==0){
					caches.remove(dataId);
				}
			}
		}finally{
			lock.unlock();
		}
    }
    
    /* 清空本地数据 */
    public static void clear() {
    	// Takes no lock, so it can interleave with a putAttribute that re-adds a cache right after
    	// the clear.
    	caches.clear();
    }

    /**
     * Returns the live map rather than a copy, so puts and removes made through it bypass the
     * lock.
     */
    public static Map<String, LocalValueCache> getCaches() {
		return caches;
	}
}
