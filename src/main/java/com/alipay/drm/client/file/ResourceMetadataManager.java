/*
 * Lazily creates one ResourceMetadataDrmConfig per ResourceMeta, registers it with DRMClient under
 * the fixed region "drm" and app "config", and caches it. The two getters look in the cache first
 * and register on a miss. A lock on the resource id with a second lookup keeps concurrent first
 * calls for the same resource from registering twice. Callers get the config's current lists,
 * which are replaced whenever its metadata is set.
 */
package com.alipay.drm.client.file;

import com.alipay.drm.client.DRMClient;
import com.alipay.drm.client.api.model.Config;
import com.alipay.drm.client.logger.DrmLogger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceMetadataManager {

    private static final String                          RESOURCE_METADATA_DRM_CONFIG_REGION = "drm";
    private static final String                          RESOURCE_METADATA_DRM_APPNAME       = "config";

    private static final ResourceMetadataManager         instance                            = new ResourceMetadataManager();

    /**
     * Keyed by ResourceMeta, so lookups depend on its equals and hashCode.
     */
    private Map<ResourceMeta, ResourceMetadataDrmConfig> resourceDrmConfigs                  = new ConcurrentHashMap<ResourceMeta, ResourceMetadataDrmConfig>();

    public static ResourceMetadataManager getInstance() {
        return instance;
    }

    /**
     * Never returns null for a new resource, because the metadata config is registered first.
     */
    public List<String> getAttributesByResource(ResourceMeta resourceMeta) {
        ResourceMetadataDrmConfig metadataDrmConfig = resourceDrmConfigs.get(resourceMeta);
        if (metadataDrmConfig == null) {
            metadataDrmConfig = registerResourceMetadata(resourceMeta);
            resourceDrmConfigs.put(resourceMeta, metadataDrmConfig);
        }

        return metadataDrmConfig.getAttributes();
    }

    public List<String> getDataIdsByResource(ResourceMeta resourceMeta) {
        ResourceMetadataDrmConfig metadataDrmConfig = resourceDrmConfigs.get(resourceMeta);
        if (metadataDrmConfig == null) {
            metadataDrmConfig = registerResourceMetadata(resourceMeta);
            resourceDrmConfigs.put(resourceMeta, metadataDrmConfig);
        }

        return metadataDrmConfig.getDataIds();
    }

    private ResourceMetadataDrmConfig registerResourceMetadata(ResourceMeta resourceMeta) {
        // Concurrent callers for the same resource id wait here.
        synchronized (resourceMeta.getResourceId()) {
            // This second lookup catches a config that another thread registered while this one
            // waited.
            ResourceMetadataDrmConfig metadataDrmConfig = resourceDrmConfigs.get(resourceMeta);
            if (metadataDrmConfig != null) {
                return metadataDrmConfig;
            }

            DrmLogger.log_file.info("Start to register resource metadata. " + resourceMeta);

            Config config = new Config();
            config.setRegion(RESOURCE_METADATA_DRM_CONFIG_REGION);
            config.setAppName(RESOURCE_METADATA_DRM_APPNAME);
            // For example, domain "d" and resource "r" give "drmdomain.d.drmresource.r".
            config.setId(buildResourceMetadataDrmResourceId(resourceMeta));

            ResourceMetadataDrmConfig resourceMetadataDrmConfig = new ResourceMetadataDrmConfig(
                resourceMeta);

            // The config is registered before it is cached, so threads reading the map without the
            // lock only see it after register returns.
            DRMClient.getInstance().register(resourceMetadataDrmConfig, config);
            // Cached before the lock is left, so a thread waiting on it finds this config.
            resourceDrmConfigs.put(resourceMeta, resourceMetadataDrmConfig);

            DrmLogger.log_file.info("Register resource metadata finished. " + resourceMeta);

            return resourceMetadataDrmConfig;
        }
    }

    private String buildResourceMetadataDrmResourceId(ResourceMeta resourceMeta) {
        return String.format("drmdomain.%s.drmresource.%s", resourceMeta.getDomain(),
            resourceMeta.getResourceId());
    }
}
