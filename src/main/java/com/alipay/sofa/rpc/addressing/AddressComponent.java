/*
 * Keeps one route-result cache per service unique name in a map stored in the injected data store,
 * and hands each address query or update for a service to that service's cache.
 * getRouteResultCache creates the shared map the first time it is needed, locking on this
 * component. It then creates the per-service cache through a putIfAbsent that locks on the map, so
 * concurrent callers end up sharing one cache instance. Every public method fetches the cache
 * first, so even a read for a service name not seen before creates and stores a new cache for it.
 */
package com.alipay.sofa.rpc.addressing;

import com.alipay.sofa.rpc.addressing.handler.route.RouteResultCache;
import com.alipay.sofa.rpc.addressing.handler.route.RouteResultCacheImpl;
import com.alipay.sofa.rpc.addressing.spi.AddressService;
import com.alipay.sofa.rpc.core.DataStoreService;
import com.alipay.sofa.rpc.core.address.AddressInfo;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 地址化数据的容器
 *
 */
@Singleton
public class AddressComponent implements AddressService {

    /**
     * 本组件在数据存储中的key
     */
    private static final String     COMPONENT_KEY                 = AddressComponent.class.getName();

    /**
     * 路由地址的key，保存为route目标存储器的KEY
     */
    private static final String     ROUTE_RESULT_CACHE_STORE_KEY  = "_RouteResultCache";

    @Inject
    private DataStoreService        dataStoreService;

    /**
     * The map is first read without a lock. When it is missing, a new ConcurrentHashMap is built
     * and the read is repeated inside synchronized(this), so two racing threads cannot both store
     * a map. The thread that loses the race throws its map away and uses the stored one.
     */
    private RouteResultCache getRouteResultCache(String serviceUniqueName) {
        Map<String, RouteResultCache> routeResultCaches = (Map<String, RouteResultCache>) dataStoreService
            .get(COMPONENT_KEY, ROUTE_RESULT_CACHE_STORE_KEY);
        if (routeResultCaches == null) {
            Map<String, RouteResultCache> newMap = new ConcurrentHashMap<String, RouteResultCache>();
            synchronized (this) {
                routeResultCaches = (Map<String, RouteResultCache>) dataStoreService
                    .get(COMPONENT_KEY, ROUTE_RESULT_CACHE_STORE_KEY);
                if (routeResultCaches == null) {
                    dataStoreService.put(COMPONENT_KEY, ROUTE_RESULT_CACHE_STORE_KEY, newMap);
                    routeResultCaches = newMap;
                }
            }
        }

        // The cache is built outside any lock, so a racing thread may build one that is never
        // used. putIfAbsent returns whichever instance was stored first, and every caller gets
        // that instance.
        RouteResultCache cache = routeResultCaches.get(serviceUniqueName);
        if (cache == null) {
            cache = new RouteResultCacheImpl(serviceUniqueName);
            cache = putIfAbsent(routeResultCaches, serviceUniqueName, cache);
        }

        return cache;
    }

    /**
     * The lock on the map makes the get-then-put step atomic for callers of this helper. It
     * returns the value already present, or stores the given value and returns it.
     */
    private static <K, V> V putIfAbsent(Map<K, V> m, K key, V value) {
        synchronized (m) {
            V exist = m.get(key);
            if (exist == null) {
                m.put(key, value);
                return value;
            } else {
                return exist;
            }
        }
    }

    @Override
    public List<AddressInfo> getServiceAddresses(String serviceUniqueName, boolean hostMachineFirst) {
        // Single-list addresses are tried first. Only when that list is null or empty does the
        // method fall back to the flattened multi-zone addresses.
        RouteResultCache addressCache = getRouteResultCache(serviceUniqueName);
        List<AddressInfo> addressList = addressCache.getSingleAvailableAddresses(hostMachineFirst);
        if (addressList == null || addressList.isEmpty()) {
            addressCache = getRouteResultCache(serviceUniqueName);
            addressList = addressCache.getMultiFlatAvailableAddresses(hostMachineFirst);
        }
        return addressList;
    }

    public String setServiceMultiAddresses(String serviceUniqueName, Map<String, List<String>> addresses,
                                           ServiceMetadata metadata) {
        RouteResultCache addressCache = getRouteResultCache(serviceUniqueName);
        return addressCache.setMultiAvailableAddresses(addresses);
    }

    public List<AddressInfo> getServiceAddressesByZone(String serviceUniqueName, String zone, boolean hostMachineFirst) {
        RouteResultCache addressCache = getRouteResultCache(serviceUniqueName);
        return addressCache.getMultiAvailableAddressesByZone(zone, hostMachineFirst);
    }

    public Map<String, List<AddressInfo>> getServiceMultiAddresses(String serviceUniqueName, boolean hostMachineFirst) {
        RouteResultCache addressCache = getRouteResultCache(serviceUniqueName);
        return addressCache.getMultiAvailableAddresses(hostMachineFirst);
    }

    public void setServiceAddresses(String serviceUniqueName, List<String> addresses, ServiceMetadata metadata) {
        RouteResultCache addressCache = getRouteResultCache(serviceUniqueName);
        addressCache.setSingleAvailableAddresses(addresses);
    }

    /**
     * Calling this for an unknown service creates and stores a cache for it as a side effect.
     */
    public boolean isEmpty(String serviceUniqueName) {
        RouteResultCache addressCache = getRouteResultCache(serviceUniqueName);
        return addressCache.isEmpty();
    }

    public String getZoneByServiceUniqueNameAndIp(String serviceUniqueName, String ip) {
        RouteResultCache addressCache = getRouteResultCache(serviceUniqueName);
        return addressCache.getZoneByIp(ip);
    }

}
