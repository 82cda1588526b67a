package com.alipay.sofa.service.api;

import java.util.List;

/**
 * Service listener, will be invoked while service domain changed
 * 
 */
public interface ServiceListener {

    /**
     * Called when the service changes.
     *
     * @param serviceMetadataList service metadata
     * @param serviceType service type
     * @param serviceName service name
     * @param version service version
     */
    public void onChanged(List<String> serviceMetadataList, Class<?> serviceType,
                          String serviceName, String version);

}
