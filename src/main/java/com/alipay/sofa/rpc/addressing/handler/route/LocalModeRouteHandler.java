/*
 * Runs only in local run mode and pins a call to a provider on this machine. It fetches the
 * service's addresses and keeps the first one whose IP equals the local IP, naming that address's
 * app as the target. When the lookup is empty or no address is local, the context stays as it was.
 */
package com.alipay.sofa.rpc.addressing.handler.route;

import com.alipay.sofa.rpc.addressing.handler.AbstractAddressHandler;
import com.alipay.sofa.rpc.addressing.spi.AddressService;
import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.addressing.util.AddressUtil;
import com.alipay.sofa.rpc.core.address.AddressInfo;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.util.NetworkAddressUtil;
import com.alipay.sofa.rpc.core.util.RouteUtil;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import java.util.List;

public class LocalModeRouteHandler extends AbstractAddressHandler {

    public static final String LOCAL_PREFER_ROUTE_HANDLER = "local_mode_route_handler";

    @Inject
    private AddressService     addressService;

    @Override
    public void doHandler(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        // rpc-tra
        AddressUtil.rpcHandlerTraceLog("LMR");

        // args[0] must hold the service unique name as a String; there is one lookup here, with no
        // retries.
        String serviceName = (String) args[0];
        List<AddressInfo> targetUrls = addressService.getServiceAddresses(serviceName, false);

        if (targetUrls == null || targetUrls.isEmpty()) {
            return;
        }
        // 选择第一个包含本机IP的地址
        String localIp = NetworkAddressUtil.getLocalIP();
        for (AddressInfo targetUrl : targetUrls) {
            String ip = targetUrl.getIp();
            // Addresses without an IP cannot match the local IP and are skipped.
            if (Strings.isNullOrEmpty(ip)) {
                continue;
            }
            // The first address on the local IP is taken and the rest dropped; if none matches,
            // the context is left untouched.
            if (ip.equals(localIp)) {
                context.clearAndAddAddress(targetUrl);
                String toAppName = AddressUtil.getAppNameFromAddressInfo(targetUrl);
                context.setToAppName(toAppName);
                break;
            }
        }
    }

    @Override
    public String getName() {
        return LOCAL_PREFER_ROUTE_HANDLER;
    }

    @Override
    public String getPhase() {
        return "route";
    }

    @Override
    public boolean isAvailable(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        // The handler takes part only when RouteUtil reports local run mode for the calling app.
        return RouteUtil.isLocalRunMode(metadata.getAppName());
    }

    public int getOrder() {
        return LOCAL_PREFER_ROUTE_ORDER;
    }
}
