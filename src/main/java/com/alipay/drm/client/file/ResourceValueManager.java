/*
 * Keeps one Properties object per resource, assembled from the string values stored per data id.
 * The object is built lazily on the first getResourceValue call and then changed in place by
 * updateDataIdValue and by metadata changes. Each change is dispatched to every registered
 * listener on a single background thread. A failed dispatch is kept per resource and retried every
 * 30 seconds with the resource's current properties. ResourceMetadataManager supplies the
 * attribute and data id lists, and DRMClient registration is what subscribes the resource's
 * attributes.
 */
package com.alipay.drm.client.file;

import com.alipay.drm.client.DRMClient;
import com.alipay.drm.client.api.model.Config;
import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.util.DrmThreadFactory;
import com.alipay.drm.client.util.ResourceFileUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ResourceValueManager {

    private static final ResourceValueManager           instance               = new ResourceValueManager();

    /**
     * It has one thread, so listener calls run one at a time in submission order.
     */
    private ExecutorService                             listenerExecutor;

    private ResourceMetadataManager                     resourceMetadataManager;

    /**
     * A set, so registering the same listener instance twice still notifies it once; copied on
     * write, so a listener registered during a dispatch does not disturb it.
     */
    private Set<ResourceValueChangedListener>           listeners              = new CopyOnWriteArraySet<ResourceValueChangedListener>();

    /**
     * Filled at initialization and for each added attribute; updateDataIdValue uses it to find
     * which resource a value belongs to.
     */
    private Map<String, ResourceMeta>                   dataIdMapResource      = new ConcurrentHashMap<String, ResourceMeta>();

    /**
     * These Properties objects are mutated in place, and the same instance is handed out by
     * getResourceValue and used as an event's new value.
     */
    private Map<ResourceMeta, Properties>               resourceValues         = new ConcurrentHashMap<ResourceMeta, Properties>();

    /**
     * Holds at most one pending retry per resource; a later failure replaces the earlier entry,
     * even one for another listener.
     */
    private Map<ResourceMeta, RetryContext>             triggerFailedEvents    = new ConcurrentHashMap<ResourceMeta, ResourceValueManager.RetryContext>();

    /**
     * Every incoming value is stored here, even before its resource is built, so
     * buildPropertiesForResource can pick it up later.
     */
    private Map<String, String>                         dataIdValue            = new ConcurrentHashMap<String, String>();

    private ResourceValueManager() {
        this.resourceMetadataManager = ResourceMetadataManager.getInstance();

        ThreadFactory listenerThreadFactory = DrmThreadFactory.create(
            "resource-changed-listener-executor", true);
        this.listenerExecutor = Executors.newFixedThreadPool(1, listenerThreadFactory);

        ThreadFactory eventRetryThreadFactory = DrmThreadFactory.create("event-retry-executor",
            true);
        ScheduledExecutorService eventRetryExecutor = Executors.newScheduledThreadPool(1,
            eventRetryThreadFactory);

        // Starts after 30 seconds and runs every 30 seconds; a retry that fails again stays in the
        // map for the next round.
        eventRetryExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                if (ResourceValueManager.this.triggerFailedEvents.isEmpty()) {
                    return;
                }

                for (Map.Entry<ResourceMeta, RetryContext> entry : ResourceValueManager.this.triggerFailedEvents
                    .entrySet()) {
                    final ResourceMeta resourceMeta = entry.getKey();
                    RetryContext retryContext = entry.getValue();

                    ResourceValueChangedListener listener = retryContext.listener;
                    ResourceValueChangedEvent event = retryContext.event;

                    // The retry delivers the latest properties, while the old value and the
                    // changed attributes remain as they were when the dispatch first failed.
                    event.setNewValue(ResourceValueManager.this.resourceValues.get(resourceMeta));

                    try {
                        listener.onChanged(event);
                        // The entry is removed by key, whatever it holds now.
                        ResourceValueManager.this.triggerFailedEvents.remove(resourceMeta);

                        DrmLogger.log_file.info("Trigger listener success. " + resourceMeta);
                    } catch (Throwable t) {
                        DrmLogger.log_file.error(
                            String.format("Trigger listener error. %s", resourceMeta), t);
                    }
                }
            }
        }, 30, 30, TimeUnit.SECONDS);
    }

    public static ResourceValueManager getInstance() {
        return ResourceValueManager.instance;
    }

    /**
     * Uses double-checked lazy initialization: a lock-free lookup, then a lock on the resource id
     * and a second lookup. The first caller for a resource registers it and builds its values. The
     * returned object is live and reflects later updates.
     */
    public Properties getResourceValue(ResourceMeta resourceMeta) {
        Properties value = this.resourceValues.get(resourceMeta);

        if (value == null) {
            synchronized (resourceMeta.getResourceId()) {
                value = ResourceValueManager.this.resourceValues.get(resourceMeta);
                if (value == null) {
                    this.initResourceValue(resourceMeta);
                } else {
                    return value;
                }
            }
        }

        // After initResourceValue has stored the properties, they are read back from the map.
        return this.resourceValues.get(resourceMeta);
    }

    public void registerListener(ResourceValueChangedListener listener) {
        DrmLogger.log_file.info("Add resource value changed listener.");

        // A listener only receives events triggered after it is added; adding the same instance
        // twice has no effect.
        this.listeners.add(listener);
    }

    public String getDataIdValue(String dataId) {
        // Returns null if no value has arrived for this data id.
        return this.dataIdValue.get(dataId);
    }

    /**
     * 只有在当前资源已加载的情况下才会被调用（资源已经初始化）
     * @param resourceMeta
     * @param oldDataIds
     */
    public void handleResourceMetadataChanged(ResourceMeta resourceMeta, List<String> oldDataIds) {
        // Diffs the old data ids against the current ones. A removed id drops its key from the
        // properties. An added id is mapped to the resource and registered, but its value arrives
        // later through updateDataIdValue. For example, old attributes [a, b] and new [b, c]
        // remove a, register c, and fire an event with changed [a, c].
        DrmLogger.log_file.info("Handle resource metadata changed event. " + resourceMeta);

        List<String> newDataIds = this.resourceMetadataManager
            .getDataIdsByResource(resourceMeta);
        Properties properties = this.resourceValues.get(resourceMeta);
        // The snapshot is taken before any removal, so the event carries the prior state.
        Properties oldProperties = ResourceFileUtils.copyProperties(properties);

        List<String> changedAttributes = new LinkedList<String>();

        // 处理删除的属性
        for (String oldDataId : oldDataIds) {
            if (newDataIds.contains(oldDataId)) {
                continue;
            }

            String deletedAttribute = ResourceFileUtils.extractAttributeFromDataId(oldDataId);
            properties.remove(deletedAttribute);
            changedAttributes.add(deletedAttribute);

            DrmLogger.log_file.info(String.format(
                "Remove attribute for resource. %s, attribute = %s", resourceMeta,
                deletedAttribute));
        }

        // 处理新增的属性
        List<String> addedAttributes = new LinkedList<String>();
        for (String dataId : newDataIds) {
            if (oldDataIds.contains(dataId)) {
                continue;
            }

            String addedAttribute = ResourceFileUtils.extractAttributeFromDataId(dataId);

            addedAttributes.add(addedAttribute);
            changedAttributes.add(addedAttribute);

            // This mapping lets updateDataIdValue accept values for the new attribute.
            this.dataIdMapResource.put(dataId, resourceMeta);

            DrmLogger.log_file.info(String.format("Add attribute for resource. %s, attribute = %s",
                resourceMeta, addedAttribute));
        }

        if (addedAttributes.size() > 0) {
            DrmLogger.log_file.info(String.format(
                "Register new attribute. %s, new attributes = %s", resourceMeta, addedAttributes));

            Config config = this.buildDrmConfigFromResourceMeta(resourceMeta);

            // Only the added attributes are registered; the existing ones were registered at
            // initialization.
            DRMClient.getInstance().register(config, addedAttributes);
        }

        if (changedAttributes.size() > 0) {
            // If the lists are the same, for example when identical metadata arrives again, no
            // event fires.
            this.triggerChangedEvent(resourceMeta, oldProperties, changedAttributes);
        }
    }

    /**
     * Runs under the resource-id lock taken in getResourceValue. Fetching the attributes also
     * registers the metadata config if it is not yet registered.
     */
    private void initResourceValue(ResourceMeta resourceMeta) {
        List<String> attributes = this.resourceMetadataManager
            .getAttributesByResource(resourceMeta);

        DrmLogger.log_file.info(String.format("Start to init resource value. %s , attributes = %s",
            resourceMeta, attributes));

        // A resource without attributes gets an empty Properties and no DRMClient registration.
        if (attributes == null || attributes.size() == 0) {
            this.resourceValues.put(resourceMeta, new Properties());
            resourceMeta.setInitialized(true);
            return;
        }

        List<String> dataIds = this.resourceMetadataManager.getDataIdsByResource(resourceMeta);
        // Data ids are mapped before registration so that values arriving afterwards can be routed
        // to this resource.
        for (String dataId : dataIds) {
            this.dataIdMapResource.put(dataId, resourceMeta);
        }

        Config config = buildDrmConfigFromResourceMeta(resourceMeta);
        DRMClient.getInstance().register(config, attributes);

        // Properties are built after register, so values already stored in dataIdValue are
        // included.
        Properties properties = this.buildPropertiesForResource(resourceMeta);
        this.resourceValues.put(resourceMeta, properties);

        DrmLogger.log_file.info(String.format("Build resource file finished. %s, value = %s",
            resourceMeta, ResourceFileUtils.formatProperties(properties)));

        // Marked initialized last. Until this point, metadata changes skip the diff and value
        // updates fire no events.
        resourceMeta.setInitialized(true);
    }

    private Config buildDrmConfigFromResourceMeta(ResourceMeta resourceMeta) {
        // Unlike the metadata config, this one uses the resource's own region, app and id.
        Config config = new Config();
        config.setRegion(resourceMeta.getRegion());
        config.setAppName(resourceMeta.getAppName());
        config.setId(resourceMeta.getResourceId());

        return config;
    }

    private Properties buildPropertiesForResource(ResourceMeta resourceMeta) {
        Properties properties = new Properties();
        List<String> dataIds = this.resourceMetadataManager.getDataIdsByResource(resourceMeta);
        for (String dataId : dataIds) {
            String value = this.dataIdValue.get(dataId);

            if (value == null) {
                // Attributes with no value yet map to "", because Properties, being a Hashtable,
                // rejects null values.
                value = "";
            }

            properties.put(ResourceFileUtils.extractAttributeFromDataId(dataId), value);
        }

        return properties;
    }

    public void updateDataIdValue(String dataId, String value) {
        // The value is stored first, so it is kept even when the resource has not been built yet.
        this.dataIdValue.put(dataId, value);
        DrmLogger.log_file.info(String.format("Query drm value. dataId = %s, value = %s", dataId,
            value));

        ResourceMeta resourceMeta = this.dataIdMapResource.get(dataId);
        // ConcurrentHashMap rejects null keys, so an unmapped dataId has no properties
        Properties properties = resourceMeta == null ? null : this.resourceValues.get(resourceMeta);
        if (properties == null) {
            return;
        }

        // The copy is taken before the put, so the event can carry the prior properties.
        Properties oldProperties = ResourceFileUtils.copyProperties(properties);

        String attributeName = ResourceFileUtils.extractAttributeFromDataId(dataId);
        // The key is the one extractAttributeFromDataId returns, the same key used when the
        // properties were built.
        properties.put(attributeName, value);

        List<String> changedAttributes = new LinkedList<String>();
        changedAttributes.add(attributeName);

        // Updates made before initialization change the properties but fire no event.
        if (resourceMeta != null && resourceMeta.isInitialized()) {
            this.triggerChangedEvent(resourceMeta, oldProperties, changedAttributes);
        }
    }

    /**
     * Submits one task per listener registered at call time. newProperties is the live object, so
     * a task that runs late sees later in-place changes, while oldProperties is a fixed snapshot.
     * Each task builds its own event.
     */
    private void triggerChangedEvent(final ResourceMeta resourceMeta,
                                     final Properties oldProperties,
                                     final List<String> changedAttributes) {
        final Properties newProperties = this.resourceValues.get(resourceMeta);

        DrmLogger.log_file.info(String.format(
            "Start to trigger resource value changed event. %s, listener count = %d, new value = %s",
            resourceMeta, listeners.size(),
            ResourceFileUtils.formatProperties(newProperties)));
        for (final ResourceValueChangedListener listener : this.listeners) {
            this.listenerExecutor.submit(new Runnable() {
                public void run() {
                    ResourceValueChangedEvent event = new ResourceValueChangedEvent(
                        resourceMeta.getRegion(), resourceMeta.getAppName(),
                        resourceMeta.getResourceId(), newProperties, oldProperties,
                        changedAttributes);

                    try {
                        listener.onChanged(event);
                        // A success clears the pending retry for this resource only when it is
                        // this listener's.
                        RetryContext pending = ResourceValueManager.this.triggerFailedEvents.get(resourceMeta);
                        // The identity check keeps one listener's success from discarding another
                        // listener's pending retry.
                        if (pending != null && pending.listener == listener) {
                            ResourceValueManager.this.triggerFailedEvents.remove(resourceMeta, pending);
                        }

                        DrmLogger.log_file.info("Trigger listener success. " + resourceMeta);
                    } catch (Throwable t) {
                        DrmLogger.log_file.error(
                            String.format("Trigger listener error. %s", resourceMeta), t);
                        // The failure is recorded for the retry task, replacing any pending entry
                        // for this resource.
                        ResourceValueManager.this.triggerFailedEvents.put(resourceMeta,
                            new RetryContext(event, listener));
                    }
                }
            });
        }
    }

    /**
     * Pairs a failed event with the listener that must receive it again.
     */
    class RetryContext {

        private ResourceValueChangedEvent    event;

        private ResourceValueChangedListener listener;

        public RetryContext(ResourceValueChangedEvent event, ResourceValueChangedListener listener) {
            this.event = event;
            this.listener = listener;
        }

    }
}
