/*
 * Builds the address list from a local file when the calling app is in local registry mode. The
 * service's URL is read through FileAddressUtils and parsed into addresses. Those addresses
 * replace any earlier ones in the context, and the target app name is taken from them.
 */
package com.alipay.sofa.rpc.addressing.handler.route;

import com.alipay.sofa.rpc.addressing.handler.AbstractAddressHandler;
import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.addressing.util.AddressUtil;
import com.alipay.sofa.rpc.core.address.AddressInfo;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.util.FileAddressUtils;
import com.alipay.sofa.rpc.core.util.RouteUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 地址列表文件方式
 */
public class LocalRegistryRouteHandler extends AbstractAddressHandler {

    public static final String LOCAL_REGISTRY_ROUTE_HANDLER = "LFR";

    @Override
    public void doHandler(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        // rpc-tra
        AddressUtil.rpcHandlerTraceLog(LOCAL_REGISTRY_ROUTE_HANDLER);

        List<AddressInfo> targetURLs = null;
        // args[0] must hold the service unique name as a String.
        String serviceName = (String) args[0];

        // 从本地文件读取服务地址
        List<String> addresses = new ArrayList<String>();
        // The file yields one URL string for the app and service, which is wrapped in a one-item
        // list for the parser.
        String targetURL = FileAddressUtils.readServiceURL(metadata.getAppName(), serviceName);
        addresses.add(targetURL);
        targetURLs = AddressUtil.parseUrlList2AddressInfos(addresses, null);
        // If parsing gives nothing, both the context and the target app name stay untouched.
        if (targetURLs == null || targetURLs.isEmpty()) {
            return;
        }
        context.clearAndAddAddresses(targetURLs);
        String toAppName = AddressUtil.getAppNameFromAddressInfos(targetURLs);
        context.setToAppName(toAppName);
    }

    @Override
    public String getPhase() {
        return "route";
    }

    @Override
    public String getName() {
        return LOCAL_REGISTRY_ROUTE_HANDLER;
    }

    @Override
    public boolean isAvailable(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        // Taking part depends only on RouteUtil reporting local registry mode for the calling app.
        return RouteUtil.isLocalRegistryMode(metadata.getAppName());
    }

    public int getOrder() {
        return LOCAL_REGISTRY_ROUTE_ORDER;
    }
}
