/*
 * Stores registered entries in lists keyed by id, where the first entry in each list stands for
 * the id in find and remove, plus at most one JMX copy per id. Both maps are concurrent, but the
 * lists inside are plain ArrayLists. getResources returns the live map, which the manager changes
 * in place.
 */
package com.alipay.sofa.service.drm;

import com.alipay.sofa.service.drm.assembly.DistributedResourceLogger;
import com.alipay.sofa.service.model.drm.DistributedResource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalResourcePool implements DistributedResourceLogger {
    /**
     * 本地DRM使用的资源列表， key：资源ID value：资源数组
     */
    Map<String, List<DistributedResource>> resources    = new ConcurrentHashMap<String, List<DistributedResource>>();
    Map<String, DistributedResource>       jmxResources = new ConcurrentHashMap<String, DistributedResource>();

    /**
     * Appends to the id's list, creating the list on first use; the same resource registered twice
     * appears twice.
     */
    public void registerResource(String id, DistributedResource resource) {
        if (!resources.containsKey(id)) {
            List<DistributedResource> list = new ArrayList<DistributedResource>();
            list.add(resource);
            resources.put(id, list);
        } else {
            List<DistributedResource> list = resources.get(id);
            list.add(resource);
        }

    }

    /**
     * The first JMX copy for an id is kept, and later ones are ignored until removeJMXResourceById
     * clears it.
     */
    public void registerJMXResource(String id, DistributedResource resource) {
        if (!jmxResources.containsKey(id)) {
            jmxResources.put(id, resource);
        }
    }

    /**
     * Calls each entry's reset method, with no arguments, on its implementation object; a failure
     * is logged and the loop goes on.
     */
    public void resetAll() {
        for (List<DistributedResource> reses : resources.values()) {
            for (DistributedResource res : reses) {
                Method reset = res.getReset();
                if (reset != null) {
                    try {
                        reset.invoke(res.getImplementation());
                    } catch (Exception e) {
                        log_monitor.error("执行reset方法异常", e);
                    }
                }
            }
        }
    }

    /**
     * Returns only the first entry per id and skips the empty lists that uninstall leaves behind.
     */
    public Collection<DistributedResource> findAllResources() {
        Collection<DistributedResource> list = new ArrayList<DistributedResource>();
        for (List<DistributedResource> reses : resources.values()) {
        	if(null != reses && !reses.isEmpty()){
        		list.add(reses.get(0));
        	}
        }
        return list;
    }

    public DistributedResource findResourceById(String id) {
    	List<DistributedResource> reses = this.resources.get(id);
    	if(null == reses || reses.isEmpty()){
    		return null;
    	}else{
    		return reses.get(0);
    	}
    }

    public List<DistributedResource> getResourcesById(String id){
        return resources.get(id);
    }

    public Map<String, List<DistributedResource>> getResources(){
        return resources;
    }

    public DistributedResource findJMXResourceById(String id) {
        return jmxResources.get(id);
    }

    /**
     * Removes the whole list but returns only its first entry; returns null when the id is unknown
     * or its list is empty.
     */
    public DistributedResource removeResourceById(String id) {
    	List<DistributedResource> distributedResources = resources.remove(id);
    	if(null == distributedResources || distributedResources.isEmpty()){
    		return null;
    	}else{
    		return distributedResources.get(0);
    	}
    }
    
    public DistributedResource removeJMXResourceById(String id) {
        return jmxResources.remove(id);
    }
}
