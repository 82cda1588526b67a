package com.alipay.sofa.rpc.addressing.handler.route;

import com.alipay.sofa.rpc.core.address.AddressInfo;

import java.util.List;
import java.util.Map;

/**
 * The api of route result cache.
 *
 */
public interface RouteResultCache {
    /**
     * Update single available addresses.
     *
     * @param singleAvailableAddresses list of address urls
     */
    void setSingleAvailableAddresses(List<String> singleAvailableAddresses);

    /**
     * Get single available addresses.
     *
     * @return ips
     */
    List<AddressInfo> getSingleAvailableAddresses(boolean isPreferHost);

    /**
     * Update multi available addresses
     *
     * @param multiAvailableAddresses
     *    --- zone_name
     *       >>> ip:port,ip:port
     * @return a readable description of the new addresses
     */
    String setMultiAvailableAddresses(Map<String, List<String>> multiAvailableAddresses);

    /**
     * Get multi available addresses.
     *
     * @return
     *    --- zone_name
     *       >>> ip:port,ip:port
     */
    Map<String, List<AddressInfo>> getMultiAvailableAddresses(boolean isPreferHost);

    /**
     * Get multi available addresses but flat results
     *
     * @return list of ip:port
     */
    List<AddressInfo> getMultiFlatAvailableAddresses(boolean isPreferHost);

    /**
     * Get multi available addresses ignoring other zones
     *
     * @return list of ip:port
     */
    List<AddressInfo> getMultiAvailableAddressesByZone(String zone, boolean isPreferHost);

    /**
     * In RouteResultCacheImpl the key is the text before the first colon of each address from the
     * last multi-zone update; an unknown IP gives null.
     */
    String getZoneByIp(String ip);

    /**
     * All addresses are empty.
     *
     * @return true if empty
     */
    boolean isEmpty();
}
