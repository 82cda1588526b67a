/*
 * Holds the parsed addresses of one service in two shapes, a single list and a per-zone map, each
 * with a second copy holding only the host-machine addresses that AddressUtil picks out. Setters
 * parse raw address strings into AddressInfo using the service's unique name. The per-zone setter
 * also builds a flat list across all zones and an IP-to-zone index. Getters take an isPreferHost
 * flag and return the host-machine copy when it is wanted and not empty, else the full copy.
 * Getters return the stored collections themselves, and setters assign newly built collections to
 * the fields rather than editing the old ones.
 */
package com.alipay.sofa.rpc.addressing.handler.route;

import com.alipay.sofa.rpc.addressing.util.AddressUtil;
import com.alipay.sofa.rpc.core.address.AddressInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.CollectionUtils;

/**
 * The default implement of {@link RouteResultCache}
 *
 */
public class RouteResultCacheImpl implements RouteResultCache {

    /**
     * Passed to the parser for every address the setters build.
     */
    private final String                         serviceUniqueName;

    private List<AddressInfo>           singleAvailableAddresses      = new ArrayList<AddressInfo>();

    private Map<String, List<AddressInfo>>       multiAvailableAddresses       = new ConcurrentHashMap<String, List<AddressInfo>>();

    /**
     * Subset of the single list chosen by AddressUtil.pickUpHostMachineAddresses; it is recomputed
     * on every single-list update.
     */
    private List<AddressInfo>           hostMachineSingleAvailableAddresses = new ArrayList<AddressInfo>();

    private Map<String, List<AddressInfo>>       hostMachineMultiAvailableAddresses  = new ConcurrentHashMap<String, List<AddressInfo>>();

    /**
     * All zones' addresses joined in the input map's key order; rebuilt only by
     * setMultiAvailableAddresses.
     */
    private List<AddressInfo>           multiFlatAvailableAddresses   = new ArrayList<AddressInfo>();

    private List<AddressInfo>           hostMachineMultiFlatAvailableAddresses = new ArrayList<AddressInfo>();

    /**
     * Maps a bare IP to the zone it was listed under; only entries written as ip:port are indexed.
     */
    private Map<String, String>                  ip2zone                       = new HashMap<String, String>();

    /**
     * Instantiates a new Default route result cache.
     */
    public RouteResultCacheImpl(String serviceUniqueName) {
        this.serviceUniqueName = serviceUniqueName;
    }

    @Override
    public String getZoneByIp(String ip) {
        return ip2zone.get(ip);
    }

    @Override
    public void setSingleAvailableAddresses(List<String> singleAvailableAddresses) {
        this.singleAvailableAddresses = AddressUtil.parseUrlList2AddressInfos(singleAvailableAddresses, serviceUniqueName);
        this.hostMachineSingleAvailableAddresses = AddressUtil.pickUpHostMachineAddresses(this.singleAvailableAddresses);
    }

    @Override
    public List<AddressInfo> getSingleAvailableAddresses(boolean isPreferHost) {
        // With the flag set but an empty host-machine subset, the full list comes back, so an
        // empty subset never hides the full one.
        if (isPreferHost && !CollectionUtils.isEmpty(hostMachineSingleAvailableAddresses)) {
            return hostMachineSingleAvailableAddresses;
        }
        return singleAvailableAddresses;
    }

    @Override
    public String setMultiAvailableAddresses(Map<String, List<String>> multiAvailableAddresses) {
        // Builds the readable summary returned to the caller: one line per zone, followed by one
        // line for each raw address under it.
        StringBuffer sb = new StringBuffer();

        List<AddressInfo> newFlatZoneList = new ArrayList<AddressInfo>();
        List<AddressInfo> newHostMachineFlatZoneList = new ArrayList<AddressInfo>();
        Map<String, String> ip2zone_tmp = new HashMap<String, String>();
        Map<String, List<AddressInfo>> zone2addresses = new HashMap<String, List<AddressInfo>>();
        Map<String, List<AddressInfo>> hostMachineZone2addresses = new HashMap<String, List<AddressInfo>>();
        // Everything is built into local collections first and assigned to the fields only after
        // the loop, so no field holds a partly filled collection while the loop runs.
        Iterator<String> it = multiAvailableAddresses.keySet().iterator();
        while (it.hasNext()) {
            String zone = it.next();
            sb.append("   ---").append(zone).append("\n");
            List<String> ip_list = multiAvailableAddresses.get(zone);
            List<AddressInfo> addressList = AddressUtil.parseUrlList2AddressInfos(ip_list, serviceUniqueName);
            zone2addresses.put(zone, addressList);
            newFlatZoneList.addAll(addressList);
            // Zones without host-machine addresses get no entry in the host-machine map or flat
            // list, so looking such a zone up there gives null.
            List<AddressInfo> tempList = AddressUtil.pickUpHostMachineAddresses(addressList);
            if (!CollectionUtils.isEmpty(tempList)) {
                hostMachineZone2addresses.put(zone, tempList);
                newHostMachineFlatZoneList.addAll(tempList);
            }
            for (int i = 0; i < ip_list.size(); i++) {
                String ip_raw = ip_list.get(i);
                sb.append("      >>>").append(ip_raw).append("\n");
                String[] ip_pars = ip_raw.split(":");
                if (ip_pars.length > 1) {
                    String ip = ip_pars[0];
                    ip2zone_tmp.put(ip, zone);
                }
            }
        }
        // Each field is replaced wholesale, so zones missing from the new map vanish from every
        // view.
        this.ip2zone = ip2zone_tmp;
        this.multiFlatAvailableAddresses = newFlatZoneList;
        this.hostMachineMultiFlatAvailableAddresses = newHostMachineFlatZoneList;
        this.multiAvailableAddresses = zone2addresses;
        this.hostMachineMultiAvailableAddresses = hostMachineZone2addresses;
        return sb.toString();
    }

    @Override
    public Map<String, List<AddressInfo>> getMultiAvailableAddresses(boolean isPreferHost) {
        if (isPreferHost && !CollectionUtils.isEmpty(hostMachineMultiAvailableAddresses)) {
            return hostMachineMultiAvailableAddresses;
        }
        return multiAvailableAddresses;
    }

    @Override
    public List<AddressInfo> getMultiFlatAvailableAddresses(boolean isPreferHost) {
        if (isPreferHost && !CollectionUtils.isEmpty(hostMachineMultiFlatAvailableAddresses)) {
            return hostMachineMultiFlatAvailableAddresses;
        }
        return multiFlatAvailableAddresses;
    }

    @Override
    public boolean isEmpty() {
        // Checks only the full single list and the zone map; a zone mapped to an empty list still
        // counts as non-empty.
        return singleAvailableAddresses.size() == 0 && multiAvailableAddresses.size() == 0;
    }

    @Override
    public List<AddressInfo> getMultiAvailableAddressesByZone(String zone, boolean isPreferHost) {
        // Falls back to the full zone list when the zone has no host-machine addresses; an unknown
        // zone yields null, not an empty list.
        if (isPreferHost && !CollectionUtils.isEmpty(hostMachineMultiAvailableAddresses)) {
            List<AddressInfo> addressInfoList = hostMachineMultiAvailableAddresses.get(zone);
            if (!CollectionUtils.isEmpty(addressInfoList)) {
                return addressInfoList;
            }
        }
        return multiAvailableAddresses.get(zone);
    }
}
