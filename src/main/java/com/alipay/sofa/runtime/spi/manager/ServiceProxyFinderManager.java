/*
 * Exposes the service proxy finders one manager holds as a list.
 */
package com.alipay.sofa.runtime.spi.manager;

import com.alipay.sofa.runtime.spi.component.ServiceProxyFinder;

import java.util.List;

/**
 * ServiceProxyFinder管理器
 */
public interface ServiceProxyFinderManager {
    List<ServiceProxyFinder> getServiceProxyFinders();
}
