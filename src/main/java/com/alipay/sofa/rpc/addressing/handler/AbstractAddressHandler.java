/*
 * Base for address handlers: it supplies a preHandler that does nothing, and a helper that parses
 * a target string into an AddressInfo. The helper also records the destination app name in the
 * address context. The app name comes from the parsed address info when it carries one. Otherwise
 * it is cut from the start of the url text.
 */
package com.alipay.sofa.rpc.addressing.handler;

import com.alipay.sofa.rpc.addressing.spi.handler.AddressHandler;
import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.addressing.util.AddressUtil;
import com.alipay.sofa.rpc.core.address.AddressInfo;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.google.common.base.Strings;

/**
 * 抽象的地址处理器
 *
 */
public abstract class AbstractAddressHandler implements AddressHandler {
    /**
     * 默认不做前置处理
     */
    @Override
    public void preHandler(ServiceMetadata metadata, SofaAddressContext context, Object... args) {

    }

    /**
     * 解析url，返回地址，并将对应的toAppName设置到上下文
     *
     * @param target 待解析的目标
     * @param context 地址上下文
     * @return 真实地址
     */
    public AddressInfo setToAppName(String target, SofaAddressContext context) {
        // Parsed before the empty check, so an empty target still returns whatever the parser
        // gives and leaves the context untouched; a null one throws in the parser.
        AddressInfo addressInfo = AddressUtil.parseUrl2AddressInfo(target);
        if (Strings.isNullOrEmpty(target)) {
            return addressInfo;
        } else {
            String toAppName = AddressUtil.getAppNameFromAddressInfo(addressInfo);
            // 如果为null，说明是从实例名的形式进来的，需要从url中截取app名
            if (Strings.isNullOrEmpty(toAppName)) {
                String url = addressInfo.getUrl();
                int firstSep = url.indexOf('-');
                if (firstSep > 0) {
                    toAppName = url.substring(0, firstSep);
                } else {
                    firstSep = url.indexOf('.');
                    if (firstSep > 0) {
                        String maybeAppName = url.substring(0, firstSep);
                        try {
                            Integer.parseInt(maybeAppName);
                        } catch (Exception ex) {
                            toAppName = maybeAppName;
                        }
                    }
                }
            }

            // The context is updated only when a name was found, so otherwise any app name already
            // set in it stays as it was.
            if (!Strings.isNullOrEmpty(toAppName)) {
                context.setToAppName(toAppName);
            }
            return addressInfo;

        }
    }
}
