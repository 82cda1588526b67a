package com.alipay.sofa.rpc.registry;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;

/**
 * the method implement by other component which can control if need publish
 *
 */
public interface ComponentPublishService {
    /**
     * whether we should publish this serviceName to registry or not
     *
     * @param appName
     * @param serviceMetaData
     * @return
     */
    public boolean needPublishSingleInterface(String appName, ServiceMetadata serviceMetaData);

    /**
     * whether we should publish any interface to registry or not
     *
     * @param appName
     * @return
     */
    public boolean needPublishInterface(String appName);
}
