package com.alipay.sofa.rpc.addressing.spi.handler;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;

/**
 * One address-resolution step in a named phase, ranked by getOrder; doHandler runs only when
 * isAvailable returns true.
 */
public interface AddressHandler extends Order {
    /**
     * default order
     */
    int DEFAULT_ORDER = 0;
    /**
     * Highest rank here. Several values tie: LOCAL_PREFER and TEST_URL at 4000, DEFAULT and
     * CONFIGSERVER at 0, RPC and RANDOM_SELECT at Integer.MIN_VALUE, so the chain decides their
     * relative order.
     */
    int LOCAL_REGISTRY_ROUTE_ORDER = 6000;

    /**
     * prefer route order
     */
    int LOCAL_PREFER_ROUTE_ORDER = 4000;
    /**
     * local test url
     */
    int TEST_URL_ROUTE_ORDER = 4000;

    /**
     * target url
     */
    int TARGET_URL_ROUTE_ORDER = 3000;
    /**
     * 拉取同站点下的所有地址
     */
    int MULTIDEPLOY2_CONFIGSERVER_ROUTE_ORDER = 2000;

    /**
     * 拿到对应机房的地址列表
     */
    int CONFIGSERVER_ROUTE_ORDER = 0;
    /**
     * RpcAddressHandler order
     */
    int RPC_ROUTE_ORDER = Integer.MIN_VALUE;
    /**
     *   random select order
     */
    int RANDOM_SELECT_ORDER = Integer.MIN_VALUE;

    /**
     * 所属phase
     *
     * @return phase
     */
    String getPhase();

    /**
     * handler名
     *
     * @return handler名
     */
    String getName();

    /**
     * 预处理
     *
     * @param serviceMetadata 服务元数据
     * @param addressContext 地址上下文
     * @param args 附加参数
     */
    void preHandler(ServiceMetadata serviceMetadata, SofaAddressContext addressContext, Object... args);


    /**
     * 当前handler是否可用，是否能够处理，不能处理就不执行doHandler.
     *
     * @param serviceMetadata 服务元数据
     * @param addressContext 地址上下文
     * @param args 附加参数
     * @return handler是否可用
     */
    boolean isAvailable(ServiceMetadata serviceMetadata, SofaAddressContext addressContext, Object... args);

    /**
     * 单个handler的具体处理逻辑
     *
     * @param serviceMetadata 服务元数据
     * @param addressContext 地址上下文
     * @param args 附加参数
     */
    void doHandler(ServiceMetadata serviceMetadata, SofaAddressContext addressContext, Object... args);
}
