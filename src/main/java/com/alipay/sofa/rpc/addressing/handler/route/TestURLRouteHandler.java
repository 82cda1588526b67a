/*
 * In test run mode, routes a call to the test URL kept in the metadata. The URL is resolved when
 * possible, and the target app name is set from it. When that name is known, it is appended as an
 * app_name parameter and saved back into the metadata. The context then holds only that one
 * address; with no test URL it is left alone.
 */
package com.alipay.sofa.rpc.addressing.handler.route;

import com.alipay.antvip.client.VipResolvedResult;
import com.alipay.sofa.rpc.addressing.handler.AbstractAddressHandler;
import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.addressing.util.AddressUtil;
import com.alipay.sofa.rpc.core.address.AddressInfo;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.util.RouteUtil;
import com.google.common.base.Strings;

/**
 * 本地测试
 *
 */
public class TestURLRouteHandler extends AbstractAddressHandler {

    public static final String TEST_URL_HANDLER  = "TURL";

    @Override
    public void doHandler(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        // rpc-tra
        AddressUtil.rpcHandlerTraceLog(TEST_URL_HANDLER);

        String target = metadata.getTestUrl();
        if (!Strings.isNullOrEmpty(target)) {
            // antvip
            VipResolvedResult result = AddressUtil.antvipProcess(target);
            if (result != null && result.isResolved()) {
                String url = result.getResolvedUrl();
                if (!Strings.isNullOrEmpty(url)) {
                    target = url;
                    // rpc-tra
                    AddressUtil.replaceRpcHandlerTraceLog(TEST_URL_HANDLER, "Ant" + TEST_URL_HANDLER);
                }
            }

            AddressInfo addressInfo = setToAppName(target, context);

            // 已知目标应用名时，补充到测试地址中
            if (!"-".equals(context.getToAppName())) {
                // A URL already carrying app_name is kept as it is. Example: host:12200 becomes
                // host:12200?app_name=X, and host:12200?a=1 becomes host:12200?a=1&app_name=X.
                if (!target.contains("app_name=")) {
                    if (target.contains("?")) {
                        target += "&app_name=" + context.getToAppName();
                    } else {
                        target += "?app_name=" + context.getToAppName();
                    }
                    // Because the URL is written back, later calls find app_name already present
                    // and skip this rewrite; the address is reparsed so it carries the new
                    // parameter.
                    metadata.setTestUrl(target);
                    addressInfo = AddressUtil.parseUrl2AddressInfo(target);
                }
            }
            context.clearAndAddAddress(addressInfo);
        }
    }

    @Override
    public String getName() {
        return TEST_URL_HANDLER;
    }

    @Override
    public String getPhase() {
        return "route";
    }

    @Override
    public boolean isAvailable(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        // The handler takes part only when RouteUtil reports test run mode for the calling app.
        return RouteUtil.isTestRunMode(metadata.getAppName());
    }

    public int getOrder() {
        return TEST_URL_ROUTE_ORDER;
    }
}
