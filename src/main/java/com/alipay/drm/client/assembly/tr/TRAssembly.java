/*
 * Registers every attribute of a distributed resource in DistributedResourceAttributeHolder under
 * its data id, plus a global data id when the attribute has a global scope. Under some conditions
 * the first assembly also starts one TRServer, which lives as long as this object. unregister and
 * uninstall remove the same keys that assembly adds, using different removal calls.
 */
package com.alipay.drm.client.assembly.tr;

import com.alipay.drm.client.api.model.DistributedResource;
import com.alipay.drm.client.api.model.DistributedResourceAttribute;
import com.alipay.drm.client.api.model.DistributedResourceConstant;
import com.alipay.drm.client.assembly.DistributedResourceAssembly;
import com.alipay.drm.client.assembly.DistributedResourceAttributeHolder;
import com.alipay.drm.client.assembly.confreg.ConfregDataBuilder;
import com.alipay.drm.client.data.ZdrmdataAddressPool;
import com.alipay.drm.client.logger.DrmLogger;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

/**
 * DRM 启用TR通道服务组装器
 *
 */
public class TRAssembly implements DistributedResourceAssembly {

    /**
     * TR 服务
     */
    private TRServer trServer;

    /**
     * Shared instance, created on first use by getInstance.
     */
    private static TRAssembly trAssembly;

    /**
     * Synchronized on the class, so concurrent first calls create a single instance.
     */
    public static synchronized TRAssembly getInstance() {
        if (null == trAssembly) {
            trAssembly = new TRAssembly();
        }

        return trAssembly;
    }

    /**
     * 按需启动tr服务，并注册资源属性
     */
    @Override
    public Object assembly(DistributedResource distributedResource) {
        // The three checks are ORed. The server is started when this is not an AntCloud setup, or
        // when the data server is unavailable, or when the local port is enabled. Otherwise only
        // registration happens.
        if (!ZdrmdataAddressPool.isAntCloud()
                || !ZdrmdataAddressPool.isServerAvailable() || DistributedResourceConstant.LOCAL_PORT_ENABLE) {
            // The null check sits inside the lock, so concurrent assembly calls start at most one
            // TRServer per TRAssembly. Nothing here ever stops it.
            synchronized (this) {
                // 启动TR Server
                if (trServer == null) {
                    trServer = new TRServer();
                    trServer.start();
                }
            }
        }
        if (DrmLogger.log_boot.isInfoEnabled()) {
            DrmLogger.log_boot
                    .info("Register TR handler for drm resource [" + distributedResource.getId()
                            + "]");
        }
        // An empty attribute map registers nothing but still allows the server start above.
        Collection<DistributedResourceAttribute> attributes = distributedResource.getAttributes()
                .values();
        for (DistributedResourceAttribute attribute : attributes) {
            if (DrmLogger.log_boot.isInfoEnabled()) {
                DrmLogger.log_boot.info("Register attribute ["
                        + attribute.getAttrName() + "]");
            }
            // The same attribute object may be stored under two keys: this one, and a global one
            // when the global scope is set.
            String dataId = ConfregDataBuilder.buildDataId(attribute);

            // 按dataId登记属性
            DistributedResourceAttributeHolder.putAttribute(dataId, attribute);
            // 如果用户有自定义的全局配置，在AttrHolder里面额外加一份,方便直接调用
            if (StringUtils.isNotBlank(attribute.getGlobalScope())) {
                // A null or whitespace-only global scope fails isNotBlank, so no global key is
                // added.
                String globalDataId = ConfregDataBuilder.buildGlobalDataId(attribute);
                DistributedResourceAttributeHolder.putAttribute(globalDataId, attribute);
            }
        }

        // 没有额外的反馈
        return null;
    }

    /**
     * Reverses assembly: the plain data id goes through removeAttribute, and the global id goes
     * through removeGlobalAttribute together with the attribute.
     */
    @Override
    public void unregister(DistributedResource distributedResource) {
        Collection<DistributedResourceAttribute> attributes = distributedResource.getAttributes()
                .values();
        for (DistributedResourceAttribute attribute : attributes) {
            String dataId = ConfregDataBuilder.buildDataId(attribute);
            DistributedResourceAttributeHolder.removeAttribute(dataId);
            if (StringUtils.isNotBlank(attribute.getGlobalScope())) {
                String globalDataId = ConfregDataBuilder.buildGlobalDataId(attribute);
                DistributedResourceAttributeHolder.removeGlobalAttribute(globalDataId, attribute);
            }
        }
    }

    /**
     * Unlike unregister, both the plain data id and the global id are removed through
     * removeGlobalAttribute, passing the attribute.
     */
    public void uninstall(DistributedResource distributedResource) {
        Collection<DistributedResourceAttribute> attributes = distributedResource.getAttributes()
                .values();
        for (DistributedResourceAttribute attribute : attributes) {
            String dataId = ConfregDataBuilder.buildDataId(attribute);
            DistributedResourceAttributeHolder.removeGlobalAttribute(dataId, attribute);
            if (StringUtils.isNotBlank(attribute.getGlobalScope())) {
                String globalDataId = ConfregDataBuilder.buildGlobalDataId(attribute);
                DistributedResourceAttributeHolder.removeGlobalAttribute(globalDataId, attribute);
            }
        }
    }
}
