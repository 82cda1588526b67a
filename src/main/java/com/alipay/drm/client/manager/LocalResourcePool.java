package com.alipay.drm.client.manager;

import com.alipay.drm.client.api.model.DistributedResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registered resources by application, then by id; an application may register one id more
 * than once, each registration stays until it is removed. Every method locks the pool, as the
 * manager does while it walks getResources().
 */
public class LocalResourcePool {

    private final Map<String, Map<String, List<DistributedResource>>> resources = new LinkedHashMap<String, Map<String, List<DistributedResource>>>();

    public synchronized void registerResource(String id, DistributedResource resource) {
        Map<String, List<DistributedResource>> byId = resources.get(resource.getApp());
        if (byId == null) {
            byId = new LinkedHashMap<String, List<DistributedResource>>();
            resources.put(resource.getApp(), byId);
        }
        List<DistributedResource> list = byId.get(id);
        if (list == null) {
            list = new ArrayList<DistributedResource>();
            byId.put(id, list);
        }
        list.add(resource);
    }

    /** The live map: lock the pool while using it. */
    public Map<String, Map<String, List<DistributedResource>>> getResources() {
        return resources;
    }

    public synchronized Collection<DistributedResource> findAllResources() {
        List<DistributedResource> all = new ArrayList<DistributedResource>();
        for (Map<String, List<DistributedResource>> byId : resources.values()) {
            for (List<DistributedResource> list : byId.values()) {
                all.addAll(list);
            }
        }
        return all;
    }

    /** The first registration of the id, in any application; null if none. */
    public synchronized DistributedResource findResourceById(String id) {
        Collection<DistributedResource> found = findResourcesById(id);
        return found.isEmpty() ? null : found.iterator().next();
    }

    public synchronized Collection<DistributedResource> findResourcesById(String id) {
        List<DistributedResource> found = new ArrayList<DistributedResource>();
        for (Map<String, List<DistributedResource>> byId : resources.values()) {
            List<DistributedResource> list = byId.get(id);
            if (list != null) {
                found.addAll(list);
            }
        }
        return found;
    }

    public synchronized Collection<DistributedResource> findResourceByApp(String app) {
        List<DistributedResource> found = new ArrayList<DistributedResource>();
        Map<String, List<DistributedResource>> byId = resources.get(app);
        if (byId != null) {
            for (List<DistributedResource> list : byId.values()) {
                found.addAll(list);
            }
        }
        return found;
    }

    /** The first registration of the id in the application; null if none. */
    public synchronized DistributedResource findResourceByAppAndId(String app, String id) {
        Map<String, List<DistributedResource>> byId = resources.get(app);
        List<DistributedResource> list = byId == null ? null : byId.get(id);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /** Removes every registration of the id, in every application. */
    public synchronized void removeResourceById(String id) {
        for (Iterator<Map<String, List<DistributedResource>>> it = resources.values().iterator(); it
            .hasNext();) {
            Map<String, List<DistributedResource>> byId = it.next();
            byId.remove(id);
            if (byId.isEmpty()) {
                it.remove();
            }
        }
    }

    /** Removes the first registration of the id in the application and returns it; null if none. */
    public synchronized DistributedResource removeResourceByAppAndId(String app, String id) {
        Map<String, List<DistributedResource>> byId = resources.get(app);
        List<DistributedResource> list = byId == null ? null : byId.get(id);
        if (list == null || list.isEmpty()) {
            return null;
        }
        DistributedResource removed = list.remove(0);
        if (list.isEmpty()) {
            byId.remove(id);
            if (byId.isEmpty()) {
                resources.remove(app);
            }
        }
        return removed;
    }
}
