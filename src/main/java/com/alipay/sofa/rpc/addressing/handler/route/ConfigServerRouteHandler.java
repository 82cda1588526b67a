/*
 * Fills the routing context with the addresses for one call to a service. A target URL in the
 * metadata wins outright: it is resolved when possible, parsed into a single address, and nothing
 * else runs. Otherwise the address service is asked up to three times for the service's addresses,
 * and the first non-empty answer also names the target app in the context. That list is then
 * narrowed by group through SOFARouterTraceService when group filtering is in effect. The context
 * is replaced only when a non-empty list comes out, so an empty lookup leaves the addresses it
 * already held.
 */
package com.alipay.sofa.rpc.addressing.handler.route;

import com.alipay.antvip.client.VipResolvedResult;
import com.alipay.common.tracer.util.TracerContextUtil;
import com.alipay.sofa.rpc.addressing.handler.AbstractAddressHandler;
import com.alipay.sofa.rpc.addressing.sofarouter.component.SOFARouterTraceService;
import com.alipay.sofa.rpc.addressing.sofarouter.exception.SofaRouterException;
import com.alipay.sofa.rpc.addressing.sofarouter.exception.SofaRouterTargetURLsException;
import com.alipay.sofa.rpc.addressing.spi.AddressService;
import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.addressing.util.AddressUtil;
import com.alipay.sofa.rpc.core.address.AddressInfo;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import java.util.List;

/**
 * 支持通过配置中心路由、sofaRouter路由、ant-vip路由
 *
 */
public class ConfigServerRouteHandler extends AbstractAddressHandler {

    /**
     * Failures and empty results of the group filtering are written to this named log, keyed by
     * the calling app's name and carrying the trace id.
     */
    private static final Log loggerRoute       = LogFactory.getLog("SOFA-ROUTER");

    /**
     * Serves both as this handler's name and as the trace tag recorded before the lookup.
     */
    public static final String CONFIG_SERVER_ROUTE_HANDLER = "CFS";

    /**
     * Trace tag recorded when a target URL is used; it is swapped for the same tag with an Ant
     * prefix when resolution gives a new URL.
     */
    public static final String TARGET_URL = "TARURL";

    public static final String SOFAROUTER_URL = "SR";

    /**
     * 从配置中心获取地址列表的最多尝试次数
     */
    private static final int   RETRY_TIMES     = 3;

    /**
     * Injected; doConfigServerRoute reads the service's address list from it, passing false as the
     * second argument.
     */
    @Inject
    private AddressService             addressService;

    @Inject
    private SOFARouterTraceService     sofaRouterTraceService;

    /**
     * @param metadata metadata
     * @param context  context
     * @param args     1、targetServiceUniqueName
     */
    @Override
    public void doHandler(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        // 用户指定地址
        if (doTargetUrl(metadata, context, args)) {
            // A target URL ends the handler here, so neither the lookup nor the group filter runs.
            return;
        }

        // 配置中心路由
        List<AddressInfo> targetURLs = doConfigServerRoute(metadata, context, args);

        // SOFARouter路由
        targetURLs = doSofaRouterRoute(metadata.getAppName(), targetURLs);

        // Null or empty means the lookup found nothing, and the context keeps whatever addresses
        // it already had.
        if (targetURLs == null || targetURLs.isEmpty()) {
            return;
        }

        context.clearAndAddAddresses(targetURLs);
    }

    /**
     * 用户指定的地址，不需要再查询
     */
    protected boolean doTargetUrl(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        // A null or empty target URL returns false and lets doHandler go on to the lookup.
        String target = metadata.getTargetUrl();
        if (!Strings.isNullOrEmpty(target)) {
            // rpc-tra
            AddressUtil.rpcHandlerTraceLog(TARGET_URL);

            // antvip
            VipResolvedResult result = AddressUtil.antvipProcess(target);
            // When resolution gives a non-empty URL, that URL replaces the target; otherwise the
            // raw target is parsed as it stands.
            if (result != null && result.isResolved()) {
                String url = result.getResolvedUrl();
                if (!Strings.isNullOrEmpty(url)) {
                    target = url;
                    // rpc-tra
                    AddressUtil.replaceRpcHandlerTraceLog(TARGET_URL, "Ant" + TARGET_URL);
                }
            }

            AddressInfo addressInfo = AddressUtil.parseUrl2AddressInfo(target);
            // Exactly one address remains in the context, whatever was there before.
            context.clearAndAddAddress(addressInfo);
            return true;
        }
        return false;
    }

    /**
     * 通过配置中心获取服务信息
     */
    protected List<AddressInfo> doConfigServerRoute(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        // rpc-tra
        AddressUtil.rpcHandlerTraceLog(CONFIG_SERVER_ROUTE_HANDLER);

        List<AddressInfo> targetURLs = null;
        // Precondition: args[0] holds the service unique name as a String; with no args or another
        // type, the index or the cast throws.
        String serviceName = (String) args[0];
        // Makes up to RETRY_TIMES calls and stops at the first non-empty list. For example, an
        // empty answer followed by two addresses means two calls, and those two are returned.
        // After three empty answers, the last result, null or empty, is returned and no target app
        // name is set.
        for (int i = 0; (targetURLs == null || targetURLs.isEmpty()) && i < RETRY_TIMES; i++) {
            targetURLs = addressService.getServiceAddresses(serviceName, false);
            if (targetURLs != null && !targetURLs.isEmpty()) {
                // The target app name is derived from the returned addresses and stored in the
                // context for later steps.
                String toAppName = AddressUtil.getAppNameFromAddressInfos(targetURLs);
                context.setToAppName(toAppName);
                break;
            }
        }
        return targetURLs;
    }

    /**
     * sofaRouter路由
     */
    protected List<AddressInfo> doSofaRouterRoute(String appName, List<AddressInfo> targetURLs) {
        // Returning null here makes doHandler stop before touching the context.
        if (targetURLs == null || targetURLs.isEmpty()) {
            return null;
        }

        // With group filtering off, the lookup's list passes through unchanged.
        if (sofaRouterTraceService.isSofaRouterTakeEffect()) {
            try {
                // rpc-tra
                AddressUtil.rpcHandlerTraceLog(SOFAROUTER_URL);
                // The group is found for the calling app's name, and that group's addresses are
                // picked out of the full list.
                String currGroupName = sofaRouterTraceService.getSofaRouterGroup(appName);
                List<AddressInfo> routeTargetURLs = sofaRouterTraceService.getGroupAddress(appName, currGroupName,
                    targetURLs);
                if (routeTargetURLs == null || routeTargetURLs.isEmpty()) {
                    loggerRoute
                        .el(
                            appName,
                            "(Having saved)After configServer and sofaRouter,the targetURLs is null.TraceId="
                                    + TracerContextUtil.getTraceId());
                    // An empty filtered result falls back to the whole list rather than leaving
                    // the call with no address.
                    return targetURLs;
                } else {
                    return routeTargetURLs;
                }
            } catch (SofaRouterTargetURLsException e) {
                // Each failure caught below is logged, and the method then falls through to return
                // the unfiltered list.
                loggerRoute.el(appName, e,
                    "(Having saved)TargetURLs are all filtered.TraceId=" + TracerContextUtil.getTraceId());
            } catch (SofaRouterException e) {
                loggerRoute
                    .el(
                        appName,
                        e,
                        "((Having saved))ConfigServer push group infos failed or make invalid(have repaired by random select).TraceId="
                                + TracerContextUtil.getTraceId());
            } catch (Throwable t) {
                loggerRoute
                    .el(
                        appName,
                        t,
                        "((Having saved))sofaRouter unknown Exception,the exception info as follows(have repaired by random select).TraceId="
                                + TracerContextUtil.getTraceId());
            }
        }
        return targetURLs;
    }

    @Override
    public String getName() {
        return CONFIG_SERVER_ROUTE_HANDLER;
    }

    @Override
    public String getPhase() {
        return "route";
    }

    @Override
    public boolean isAvailable(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        // Always available, whereas the local-mode, local-registry and test handlers each depend
        // on a RouteUtil run-mode check.
        return true;
    }

    public int getOrder() {
        return CONFIGSERVER_ROUTE_ORDER;
    }
}
