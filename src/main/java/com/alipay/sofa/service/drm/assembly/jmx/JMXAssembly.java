/*
 * Exposes each distributed resource as a JMX model MBean. assembly creates this instance's
 * JMXServer on first use and works out the resource's ObjectName. It skips names already recorded,
 * then builds the MBean with MBeanBuilder and registers it. Recorded names sit in a static map
 * shared by every JMXAssembly, while each instance has its own server, so a name recorded through
 * one instance is rejected by all others. unregister uses that server, so assembly must have run
 * on the same instance first.
 */
package com.alipay.sofa.service.drm.assembly.jmx;

import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.sofa.service.drm.assembly.DistributedResourceAssembly;
import com.alipay.sofa.service.model.drm.DistributedResource;
import com.alipay.sofa.service.model.drm.ObjectNameBuilder;

import java.util.concurrent.ConcurrentHashMap;

import javax.management.ObjectName;
import javax.management.modelmbean.ModelMBean;

/**
 * 将资源以JMX的方式展示
 */
public class JMXAssembly implements DistributedResourceAssembly {
    //资源拼装器
    MBeanBuilder         mbeanBuilder = new MBeanBuilder();
    //JMX服务器
    JMXServer            server;
    //已注册的资源
    private static ConcurrentHashMap<ObjectName, DistributedResource> registeredResources = new ConcurrentHashMap<ObjectName, DistributedResource>();

    @Override
    public Object assembly(DistributedResource distributedResource) {
        // Locking on this makes concurrent first calls create only one JMXServer for this
        // instance.
        synchronized (this) {
            if (server == null) {
                //创建jmx server
                server = new JMXServer();
            }
        }
        ObjectName objectName = getObjectName(distributedResource);
        // getObjectName turns any build failure into null, so an unbuildable name is only logged
        // and nothing is registered; every path of this method returns null.
        if (objectName == null) {
            DrmLogger.log_boot.warn("get objectName from distributedResource fail, distributedResource:"
                    + distributedResource);
            return null;
        }
        // A name seen before is logged and skipped, and the earlier registration stays in place.
        if (registeredResources.get(objectName) != null) {
            DrmLogger.log_boot.warn("objectName:" + objectName + " was registered already");
            return null;
        }
        //拼装mbean
        ModelMBean mbean = mbeanBuilder.createAndConfigureMBean(distributedResource);
        //注册到mbean server
        server.registerMBean(mbean, distributedResource);
        // The name is recorded only after registerMBean returns, so a registration that throws
        // leaves no map entry.
        registeredResources.put(objectName, distributedResource);
        DrmLogger.log_boot.info("objectName:" + objectName + " register success");
        return null;
    }

    /**
     * 取消注册, under the name assembly registered it with
     */
    public void unregister(DistributedResource distributedResource) throws Exception {
        // The name comes from the same ObjectNameBuilder used for the map key, so the removed
        // entry matches. Unlike getObjectName, a build failure here propagates to the caller.
        ObjectName objectName = ObjectNameBuilder.build(distributedResource);
        server.unregisterMBean(objectName);
        registeredResources.remove(objectName);
    }

    private ObjectName getObjectName(DistributedResource resource) {
        try {
            return ObjectNameBuilder.build(resource);
        } catch (Exception e) {
            return null;
        }
    }
}
