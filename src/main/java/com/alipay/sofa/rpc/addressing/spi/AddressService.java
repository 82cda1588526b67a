package com.alipay.sofa.rpc.addressing.spi;

import com.alipay.sofa.rpc.core.address.AddressInfo;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;

import java.util.List;
import java.util.Map;

/**
 * Holds service addresses either as one main-cluster list or as per-zone lists keyed by zone name;
 * reads can include or skip empty addresses.
 */
public interface AddressService {
    /**
     * 注册主集群地址
     *
     * @param serviceName 服务名
     * @param ipList 地址列表
     * @param serviceMetadata 服务元数据
     */
    void setServiceAddresses(String serviceName, List<String> ipList,ServiceMetadata serviceMetadata);

    /**
     * 注册所有单元地址
     *
     * @param serviceName 服务名
     * @param zoneIpListMap map<zone,<ipList>>
     * @param serviceMetadata 服务元数据
     */
    String setServiceMultiAddresses(String serviceName, Map<String, List<String>> zoneIpListMap,ServiceMetadata serviceMetadata);

    /**
     * 获取全部IP地址
     *
     * @param serviceName 服务名
     * @param fetchEmptyAddress 是否获取空地址
     * @return 地址列表
     */
    List<AddressInfo> getServiceAddresses(String serviceName, boolean fetchEmptyAddress);

    /**
     * 获取指定zone的地址
     *
     * @param serviceName 服务名
     * @param zone zone
     * @param fetchEmptyAddress 是否获取空地址
     * @return 地址列表
     */
    List<AddressInfo> getServiceAddressesByZone(String serviceName, String zone, boolean fetchEmptyAddress);


    /**
     * Get all zone addresses
     *
     * @param serviceName 服务名
     * @param fetchEmptyAddress 是否获取空地址
     * @return zone到地址列表的映射
     */
    Map<String, List<AddressInfo>> getServiceMultiAddresses(String serviceName, boolean fetchEmptyAddress);

    /**
     * whether the serviceName's address is empty
     *
     * @param serviceName 服务名
     * @return 是否为空
     */
    boolean isEmpty(String serviceName);

    /**
     * Keyed by a service unique name and an ip, unlike the other methods, which take a plain
     * service name.
     */
    public String getZoneByServiceUniqueNameAndIp(String serviceUniqueName, String ip);

}
