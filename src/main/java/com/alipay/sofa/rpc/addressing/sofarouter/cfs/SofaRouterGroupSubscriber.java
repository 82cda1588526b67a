/*
 * Subscribes this host to router group data through SofaRouterSubService. The constructor takes
 * that service from the global injector and builds a per-host data id from the prefix and the
 * local IP. subscribeGroupInfos then registers two callbacks, one for the fixed default data id
 * and one for the per-host id. Each callback carries the injected group service and a subscriber
 * kind, so updates land in the default group map or the user group map.
 */
package com.alipay.sofa.rpc.addressing.sofarouter.cfs;

import com.alipay.sofa.rpc.addressing.sofarouter.component.SOFARouterGroupService;
import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.rpc.core.util.NetworkAddressUtil;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.registry.spi.sofarouter.SofaRouterSubService;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The type SofaRouter subscriber.
 */
@Singleton
public class SofaRouterGroupSubscriber {

    private final static Log              loggerRoute = LogFactory.getLog("SOFA-ROUTER");

    /**
     * Guice sets this field after the constructor returns, so it is still null inside the
     * constructor. subscribeGroupInfos must run only on an instance Guice has built; otherwise the
     * callbacks receive null, log an error and drop every update.
     */
    @Inject
    private SOFARouterGroupService        sofaRouterGroupService;

    /**
     * sofaRouterSubService
     */
    protected SofaRouterSubService        sofaRouterSubService;

    /**
     * subscribed dataId
     */
    protected String                      subscribedDataId = "";

    /**
     * Instantiates a new SofaRouter group subscriber.
     * 初始时，注册配置服务（sofaRouterSubService）、监听的dataId
     */
    public SofaRouterGroupSubscriber() {
        // Fetched from the global injector rather than injected, so GuiceSingleton must already
        // hold a built injector when this class is instantiated.
        sofaRouterSubService = GuiceSingleton.getGuice().getInstance(SofaRouterSubService.class);
        String currIp = NetworkAddressUtil.getLocalIP();
        subscribedDataId = SofaRouterConstants.SOFA_ROUTER_DATA_ID_PREFIX + currIp;
    }

    /**
     * 订阅全IP加入/退出的Group 和 本机IP加入/退出的Group。
     * 首先，订阅器用一个固定的dataId，持续订阅获得全IP中，每个IP应该执行哪种路由的Group信息；
     * 然后，订阅器用本机IP对应的dataId，持续订阅获得本机IP执行哪种路由的信息；此dataId只读当前IP对应的Group
     *
     * @param appName the appName
     */
    public void subscribeGroupInfos(String appName) {
        // 订阅全IP加入/退出的Group
        subscribeDefaultGroup(appName);

        // 订阅本机IP加入/退出的Group
        subscribeMyDataIdGroup(appName);
    }

    /**
     * 订阅 固定dataId， 返回所有IP对应分配的路由
     *
     * @param appName the appName
     */
    private void subscribeDefaultGroup(String appName) {
        // send subscription message
        sofaRouterSubService.subscribe(appName, SofaRouterConstants.SOFA_ROUTER_DEFAULT_GROUP_DATA_ID,
            new SofaRouterSubscribeCallback(sofaRouterGroupService, SofaRouterSuberEnum.DEFAULT_SUBER),
            SofaRouterConstants.SOFA_ROUTER_GLOBAL_GROUP_NAME);
    }

    /**
     * 订阅 本机IP对应dataId，返回本机IP对应分配的路由
     *
     * @param appName the appName
     */
    private void subscribeMyDataIdGroup(String appName) {
        // step 1: get dataId
        String mySubDataId = subscribedDataId;

        // step 2: check dataId
        if (Strings.isNullOrEmpty(mySubDataId)) {
            // The constructor always yields a non-empty id because of the prefix. This guard
            // therefore only catches later changes to the protected field, and the default
            // subscription sent before it stays in place.
            loggerRoute.el(appName, "Current dataId is null.");
            return;
        }

        // step 3: subscribing user DataId
        // send subscription message
        sofaRouterSubService.subscribe(appName, mySubDataId,
            new SofaRouterSubscribeCallback(sofaRouterGroupService, SofaRouterSuberEnum.USER_SUBER),
            SofaRouterConstants.SOFA_ROUTER_GLOBAL_GROUP_NAME);

    }

}
